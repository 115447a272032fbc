/*
 * Shows a titled anti-addiction message whose text comes from the Bundle that newInstance writes,
 * optionally rendered as HTML. The confirm action goes to a listener given through
 * setConfirmListener, and a second link opens the anti-addiction notice through DialogUtils.
 */
package com.belnotra.sysdk.ui.real_name

import android.os.Bundle
import android.text.Html
import android.widget.TextView

import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.utils.DialogUtils

class CommonAntiAddictionDialog : BaseDialog() {

    private var mConfirmListener: ((tv: TextView, dialog: CommonAntiAddictionDialog) -> Unit) ? = null

    private val styleName = "mw_style_dialog_custom"

    companion object {
        @JvmStatic
        fun newInstance(title: String, msg: String, isShowRich: Boolean): CommonAntiAddictionDialog {
            val dialog = CommonAntiAddictionDialog()
            val args = Bundle()
            args.putString("key_msg", msg)
            args.putString("key_title", title)
            args.putBoolean("key_show_rich", isShowRich)
            dialog.arguments = args
            return dialog
        }
    }

    override fun initData() {
    }

    fun setConfirmListener(listener: ((tv: TextView, dialog: CommonAntiAddictionDialog) -> Unit)) {
        this.mConfirmListener = listener
    }

    override fun getLayoutName(): String = "mw_custom_anti_addiction"

    /**
     * Rich mode is the default: unless key_show_rich is false, the message is parsed with
     * Html.fromHtml; with no arguments the plain, null message is set.
     */
    override fun initView() {
        (findView("mw_tv_title") as TextView).text = arguments?.getString("key_title")
        (findView("mw_tv_content") as TextView).text = if (arguments!= null&& arguments!!.getBoolean("key_show_rich", true)) Html.fromHtml(arguments?.getString("key_msg")) else arguments?.getString("key_msg")
    }

    override fun initListener() {
        this.setClickListener("mw_tv_confirm") {
            // With no listener the button just dismisses; with one, the listener gets the clicked
            // TextView and this dialog and must dismiss it itself if needed.
            if (mConfirmListener == null) {
                dismissAllowingStateLoss()
            } else {
                mConfirmListener!!.invoke(it as TextView, this)
            }
        }

        this.setClickListener("mw_tv_to_anti_addiction_notice") {
            DialogUtils.showAntiAddictionNoticeDialog(mActivity)
        }
    }

    override fun getStyleName(): String? = styleName
}
