/*
 * Shows a two-button dialog whose title, HTML message and both button labels come from the
 * arguments Bundle that newInstance fills and initView reads. Tapping cancel runs the optional
 * cancel lambda and then always dismisses. Tapping confirm runs the optional confirm lambda and
 * dismisses only when none is set. The base dialog takes the layout, style and width from the
 * overrides here.
 */
package com.belnotra.sysdk.widget

import android.os.Bundle
import android.text.Html
import android.widget.TextView

import com.belnotra.sysdk.common.java.SdkConstants
import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.utils.ScreenUtils

class CommonDialog2 : BaseDialog() {

    private val styleName = "mw_style_dialog_custom"
    private var mConfirmListener: ((tv: TextView, dialog: CommonDialog2) -> Unit)? = null
    private var mCancelListener: ((tv: TextView, dialog: CommonDialog2) -> Unit)? = null
    private var mConfirmClickListener: OnConfirmListener? = null
    /**
     * Returns false whatever the arguments hold, unlike CommonDialog, where a Bundle flag decides.
     */
    override fun getCancelAble() = false

    override fun getLayoutName() = "mw_custom_dialog2"

    override fun initData() {

    }

    override fun initListener() {

    }

    override fun getDialogWidth(): Int {
        // When SCREEN_TYPE is 1 the width is a fixed 340 dp converted to pixels for mActivity.
        // Otherwise it is 85% of screen width, so 1080 px gives 918.
        return if (SdkConstants.SCREEN_TYPE == 1) {
            (ScreenUtils.dp2px(mActivity, 340f))
        } else (SdkConstants.getScreenWidth() * 0.85f).toInt()
    }

    override fun getStyleName() = styleName

    override fun initView() {
        val mTvCancel = findView("mw_tv_cancel") as TextView
        mTvCancel.text = arguments?.getString("key_cancel_text")
        val mTvConfirm = findView("mw_tv_confirm") as TextView
        mTvConfirm.text = arguments?.getString("confirmText")
        findView("mw_tv_title").let {
            (it as TextView).text = arguments?.getString("key_title")
        }
        findView("mw_tv_content").let {
            (it as TextView).text = Html.fromHtml(arguments?.getString("key_msg"))
        }
        setClickListener("mw_tv_cancel") {
            // The cancel listener runs before the dismissal, while the dialog is still showing.
            // With no listener set, the tap only dismisses.
            mCancelListener?.invoke(it as TextView, this)
            dismissAllowingStateLoss()
        }

        setClickListener("mw_tv_confirm") {
            // Without a confirm callback the dialog closes itself
            mConfirmListener?.invoke(it as TextView, this) ?: run {
                dismissAllowingStateLoss()
            }
            mConfirmClickListener?.confirmClick(it as TextView, this)
        }

    }

    interface OnConfirmListener {
        fun confirmClick(tv: TextView, dialog: CommonDialog2)
    }

    fun setConfirmListener(confirmListener: (tv: TextView, dialog: CommonDialog2) -> Unit) {
        this.mConfirmListener = confirmListener
    }

    /**
     * Only one cancel lambda is kept, and a later call replaces the earlier one.
     */
    fun setCancelListener(cancelListener: (tv: TextView, dialog: CommonDialog2) -> Unit) {
        this.mCancelListener = cancelListener
    }

    companion object {
        @JvmStatic
        fun newInstance(
            title: String,
            msg: String,
            cancelText: String,
            confirmText: String = "确定"
        ): CommonDialog2 {
            val dialog = CommonDialog2()
            val args = Bundle()
            args.putString("key_msg", msg)
            args.putString("key_title", title)
            // Cancel text has no default here and must be passed by the caller. It becomes the
            // cancel button's label in initView.
            args.putString("key_cancel_text", cancelText)
            args.putString("confirmText", confirmText)
            dialog.arguments = args
            return dialog
        }
    }
}
