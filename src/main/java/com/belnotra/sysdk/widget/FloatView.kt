package com.belnotra.sysdk.widget

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.belnotra.sysdk.entity.RedPointNewEntity
import com.belnotra.sysdk.ui.pay.SdkRepositoryInterface
import com.belnotra.sysdk.utils.DialogUtils
import com.belnotra.sysdk.utils.ResourceUtils
import kotlin.math.abs

/**
 * The floating ball (layout mw_float_view): dragged it moves, clicked it opens the float menu.
 * A red point shows while there is an unread activity.
 */
class FloatView(private val activity: Activity) : FrameLayout(activity) {

    private val mRedPoint: View
    private val mTouchSlop = ViewConfiguration.get(activity).scaledTouchSlop
    private val mMainHandler = Handler(Looper.getMainLooper())

    private var mDownRawX = 0f
    private var mDownRawY = 0f
    private var mStartX = 0f
    private var mStartY = 0f
    private var mDragging = false

    /**
     * The server's red-point state; setting it redraws the red point.
     */
    var redPointEntity: RedPointNewEntity = RedPointNewEntity()
        set(value) {
            field = value
            handleNewInfoUI()
        }

    init {
        LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutId(activity, "mw_float_view"), this, true)
        mRedPoint = findViewById(ResourceUtils.getViewId(activity, "mw_red_point"))
        setOnClickListener { DialogUtils.showFloatHomeDialog(activity) }
        handleNewInfoUI()
    }

    /**
     * Shows the red point while an activity is unread, here or in SdkRepositoryInterface.
     */
    fun handleNewInfoUI() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post { handleNewInfoUI() }
            return
        }
        val hasNew = redPointEntity.hasNewActivity() || SdkRepositoryInterface.getInstance().hasNewActivity()
        mRedPoint.visibility = if (hasNew) View.VISIBLE else View.GONE
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                mDownRawX = event.rawX
                mDownRawY = event.rawY
                mStartX = x
                mStartY = y
                mDragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - mDownRawX
                val dy = event.rawY - mDownRawY
                if (!mDragging && (abs(dx) > mTouchSlop || abs(dy) > mTouchSlop)) {
                    mDragging = true
                }
                if (mDragging) {
                    moveTo(mStartX + dx, mStartY + dy)
                }
            }
            MotionEvent.ACTION_UP -> {
                if (!mDragging) {
                    performClick()
                }
                mDragging = false
            }
            MotionEvent.ACTION_CANCEL -> mDragging = false
        }
        return true
    }

    /**
     * Moves the ball, kept inside its parent.
     */
    private fun moveTo(newX: Float, newY: Float) {
        val parentView = parent as? View
        val maxX = ((parentView?.width ?: 0) - width).coerceAtLeast(0).toFloat()
        val maxY = ((parentView?.height ?: 0) - height).coerceAtLeast(0).toFloat()
        x = newX.coerceIn(0f, maxX)
        y = newY.coerceIn(0f, maxY)
    }
}
