/*
 * Shows a notice whose HTML text comes in through the fragment arguments, and treats closing it as
 * an abandoned login. newInstance stores the text under "key_content" and initView reads it back
 * and renders it. The dismiss control and the back press both report onLoginCancel to the login
 * callback when one is registered.
 */
package com.belnotra.sysdk.ui.login

import android.os.Bundle
import android.text.Html
import android.widget.TextView
import com.belnotra.sysdk.callback.CallbackManager
import com.belnotra.sysdk.ui.base.BaseDialog

class CustomNoticeDialog : BaseDialog() {

    companion object {
        /**
         * Build instances through this factory so the content lives in the arguments Bundle, which
         * Android restores when it recreates the fragment.
         */
        fun newInstance(content: String): CustomNoticeDialog {
            val args = Bundle()
            args.putString("key_content", content)
            val dialog = CustomNoticeDialog()
            dialog.arguments = args
            return dialog
        }
    }

    override fun initData() {
    }

    override fun onBackPressed() {
        super.onBackPressed()
        CallbackManager.getInstance().loginCallback?.onLoginCancel()
    }

    override fun initView() {
        val mTvContent = findView("mw_tv_content") as TextView
        mTvContent.text = Html.fromHtml(arguments?.getString("key_content"))
        setClickListener("mw_tv_dismiss") {
            dismiss()
            CallbackManager.getInstance().loginCallback?.onLoginCancel()
        }
    }

    override fun initListener() {
    }

    override fun getLayoutName(): String {
        return "mw_custom_notice"
    }
}
