/*
 * Shows a confirm dialog whose title, HTML message, confirm label and cancel options are stored in
 * the arguments Bundle. newInstance writes that Bundle, and initView and getCancelAble read it
 * back. The base dialog takes its layout, style and width from the overrides here, and initView
 * fills the views by resource name and wires the two buttons. Confirm callbacks come in two kinds,
 * a Kotlin lambda and an OnConfirmListener. They sit in separate fields, so both can be set and
 * both run on one confirm tap.
 */
package com.belnotra.sysdk.widget

import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.TextView

import com.belnotra.sysdk.common.java.SdkConstants
import com.belnotra.sysdk.ui.base.BaseDialog

class CommonDialog : BaseDialog() {

    private val styleName = "mw_style_dialog_custom"
    private var mConfirmListener: ((tv: TextView, dialog: CommonDialog) -> Unit)? = null
    private var mConfirmClickListener: OnConfirmListener? = null

    /**
     * Bundle.getBoolean yields false for a missing key, so the true fallback applies only when no
     * arguments Bundle is set at all.
     */
    override fun getCancelAble() = arguments?.getBoolean("key_cancelable") ?: true

    override fun getLayoutName() = "mw_custom_dialog"

    override fun initData() {

    }

    override fun initListener() {

    }

    override fun getDialogWidth(): Int {
        // When SCREEN_TYPE is 1 the width is 45% of screen height, so 1920 gives 864 px. Otherwise
        // it is 80% of screen width, so 1080 gives 864. toInt drops any fraction.
        return if (SdkConstants.SCREEN_TYPE == 1) {
            (SdkConstants.getScreenHeight() * 0.45f).toInt()
        } else (SdkConstants.getScreenWidth() * 0.8f).toInt()
    }

    override fun getStyleName() = styleName

    override fun initView() {
        val mTvCancel = findView("mw_tv_cancel") as TextView
        // Only a false reading hides the button, but a Bundle without the key also reads false, so
        // the button shows only when arguments are null or the flag is true.
        mTvCancel.visibility =
            if (arguments?.getBoolean("key_cancel_Visible") == false) View.GONE else View.VISIBLE
        val mTvConfirm = findView("mw_tv_confirm") as TextView
        mTvConfirm.text = arguments?.getString("confirmText")
        findView("mw_tv_title").let {
            (it as TextView).text = arguments?.getString("key_title")
        }
        findView("mw_tv_content").let {
            (it as TextView).text = Html.fromHtml(arguments?.getString("key_msg"))
        }
        setClickListener("mw_tv_cancel") {
            dismissAllowingStateLoss()
        }

        setClickListener("mw_tv_confirm") {
            // Without a confirm callback the dialog closes itself
            mConfirmListener?.invoke(it as TextView, this) ?: run {
                dismissAllowingStateLoss()
            }
            // Runs whether or not the lambda branch dismissed, so with no lambda set this callback
            // gets a dialog that has just been asked to dismiss.
            mConfirmClickListener?.confirmClick(it as TextView, this)
        }

    }

    interface OnConfirmListener {
        fun confirmClick(tv: TextView, dialog: CommonDialog)
    }

    fun setConfirmListener(confirmListener: (tv: TextView, dialog: CommonDialog) -> Unit) {
        this.mConfirmListener = confirmListener
    }

    /**
     * Fills a different field from the lambda overload, so calling one does not replace the other.
     */
    fun setConfirmListener(confirmListener: OnConfirmListener) {
        this.mConfirmClickListener = confirmListener
    }

    companion object {
        @JvmStatic
        fun newInstance(
            title: String,
            msg: String,
            cancelVisible: Boolean = true,
            cancelAble: Boolean = true,
            confirmText: String = "确定"
        ): CommonDialog {
            val dialog = CommonDialog()
            val args = Bundle()
            args.putString("key_msg", msg)
            args.putString("key_title", title)
            args.putBoolean("key_cancel_Visible", cancelVisible)
            args.putBoolean("key_cancelable", cancelAble)
            args.putString("confirmText", confirmText)
            dialog.arguments = args
            return dialog
        }
    }
}
