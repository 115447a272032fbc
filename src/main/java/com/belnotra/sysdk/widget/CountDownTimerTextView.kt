package com.belnotra.sysdk.widget

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import android.widget.TextView

/**
 * A "get code" button: startCountDown() shows 60s, 59s ... while disabled, then restores its text.
 */
class CountDownTimerTextView : TextView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private var timer: CountDownTimer? = null
    private var originalText: CharSequence = ""

    fun startCountDown() {
        // A call while a count is running is ignored, so a double tap does not start two timers.
        if (timer != null) {
            return
        }
        // The label is saved before it is replaced, so onFinish can put it back.
        originalText = text
        isEnabled = false
        text = "${COUNT_DOWN_SECONDS}s"
        timer = object : CountDownTimer(COUNT_DOWN_SECONDS * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounded up, so the first tick shows 60s and the last 1s.
                text = "${(millisUntilFinished + 999) / 1000}s"
            }

            override fun onFinish() {
                // Cleared first, so startCountDown works again once the count has ended.
                timer = null
                text = originalText
                isEnabled = true
            }
        }.start()
    }

    fun release() {
        // After cancel, onFinish does not run, so the text and the enabled state are not restored
        // here.
        timer?.cancel()
        timer = null
    }

    companion object {
        /**
         * The timer runs 60 × 1000 ms, with a tick every 1000 ms.
         */
        private const val COUNT_DOWN_SECONDS = 60
    }
}
