package com.belnotra.sysdk.widget

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.belnotra.sysdk.entity.RedPointNewEntity
import com.belnotra.sysdk.ui.pay.SdkRepositoryInterface
import com.belnotra.sysdk.utils.DialogUtils
import com.belnotra.sysdk.utils.ResourceUtils

/**
 * The floating ball (layout mw_float_view): clicked it opens the float menu.
 * A red point shows while there is an unread activity.
 */
class FloatView(private val activity: Activity) : FrameLayout(activity) {

    private val mRedPoint: View

    /**
     * The server's red-point state; setting it redraws the red point.
     */
    var redPointEntity: RedPointNewEntity = RedPointNewEntity()
        set(value) {
            // The field is stored before redrawing, because handleNewInfoUI reads redPointEntity.
            field = value
            handleNewInfoUI()
        }

    init {
        // attachToRoot is true, so the layout becomes this FrameLayout's children and is not
        // returned as a separate view.
        LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutId(activity, "mw_float_view"), this, true)
        mRedPoint = findViewById(ResourceUtils.getViewId(activity, "mw_red_point"))
        setOnClickListener { DialogUtils.showFloatHomeDialog(activity) }
        // Runs once at creation, so the red point reflects SdkRepositoryInterface before any
        // entity is set.
        handleNewInfoUI()
    }

    /**
     * Shows the red point while an activity is unread, here or in SdkRepositoryInterface.
     */
    fun handleNewInfoUI() {
        // Either source alone is enough to show the red point; it hides only when both have no new
        // activity.
        val hasNew = redPointEntity.hasNewActivity() || SdkRepositoryInterface.getInstance().hasNewActivity()
        mRedPoint.visibility = if (hasNew) View.VISIBLE else View.GONE
    }
}
