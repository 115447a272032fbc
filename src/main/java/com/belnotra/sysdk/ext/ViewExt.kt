package com.belnotra.sysdk.ext

import android.os.SystemClock
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.setVisibleOrGone(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.setVisibleOrInvisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

/**
 * Shows the password in clear text when [visible] is true, hides it otherwise.
 */
fun EditText.changeVisible(visible: Boolean) {
    transformationMethod = if (visible) {
        HideReturnsTransformationMethod.getInstance()
    } else {
        PasswordTransformationMethod.getInstance()
    }
}

/**
 * A click listener that ignores clicks coming within [interval] ms of the last accepted one.
 */
fun <T : View> T.clickListener(interval: Long = 500, block: (T) -> Unit) {
    // Each call makes its own lastClickTime, so the interval applies per listener.
    var lastClickTime: Long? = null
    setOnClickListener {
        // elapsedRealtime is not moved by wall-clock changes.
        val now = SystemClock.elapsedRealtime()
        val last = lastClickTime
        // null lets the first click through. With 500 ms, clicks at 0, 300 and 600 ms run at 0 and
        // 600.
        if (last == null || now - last >= interval) {
            lastClickTime = now
            block(this)
        }
    }
}
