/*
 * Shows a fixed notice dialog whose two text blocks, one on play-time limits and one on payment
 * limits, are filled from the notes in Config.initEntity when the view is set up. The confirm
 * button only dismisses it, allowing state loss.
 */
package com.belnotra.sysdk.ui.real_name

import android.widget.TextView

import com.belnotra.sysdk.common.Config
import com.belnotra.sysdk.common.java.SdkConstants
import com.belnotra.sysdk.ui.base.BaseDialog

class AntiAddictionNoticeDialog : BaseDialog() {

    private val styleName = "mw_style_dialog_custom"

    companion object {
        @JvmStatic
        fun newInstance(): AntiAddictionNoticeDialog {
            return AntiAddictionNoticeDialog()
        }
    }

    override fun initData() {
    }

    override fun getLayoutName(): String = "mw_anti_addiction_notice"

    /**
     * With SDK screen type 1 the height is 85% of the screen width, otherwise half the screen
     * height; a 1080-wide screen of type 1 gives 918.
     */
    override fun getDialogHeight(): Int {
        if (SdkConstants.SCREEN_TYPE == 1) {
            return (SdkConstants.getScreenWidth() * 0.85f).toInt()
        }

        return (SdkConstants.getScreenHeight() * 0.5f).toInt()
    }

    override fun initView() {
        (findView("mw_tv_play_time_content") as TextView).text = Config.initEntity?.duration_limit_note
        (findView("mw_tv_pay_content") as TextView).text = Config.initEntity?.recharge_limit_note
    }

    override fun initListener() {
        this.setClickListener("mw_tv_confirm") {
            dismissAllowingStateLoss()
        }
    }

    override fun getStyleName(): String? = styleName
}
