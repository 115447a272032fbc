/*
 * Shows the user agreement or the privacy policy in a WebView, based on the type in the arguments.
 * The title and the URL from Config.initEntity follow that type. If there is no URL, a toast
 * appears and nothing is loaded.
 */
package com.belnotra.sysdk.ui.login

import android.os.Bundle
import android.webkit.WebView
import android.widget.TextView
import com.belnotra.sysdk.common.Config
import com.belnotra.sysdk.ext.initSetting
import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.utils.ScreenUtils

/**
 * The user agreement (type 1) or the privacy policy (type 2) page.
 */
class UserAgreementDialog : BaseDialog() {

    private val mWebView by lazy { findView<WebView>("mw_webView") }

    companion object {
        private const val KEY_TYPE = "key_type"

        fun newInstance(type: Int): UserAgreementDialog {
            val args = Bundle()
            args.putInt(KEY_TYPE, type)
            val dialog = UserAgreementDialog()
            dialog.arguments = args
            return dialog
        }
    }

    override fun getLayoutName(): String = "mw_user_agreement"

    /**
     * Takes 80% of the screen height; for example, a 1920-pixel screen gives a 1536-pixel dialog.
     */
    override fun getDialogHeight(): Int = (ScreenUtils.getScreenHeight(mActivity) * 0.8f).toInt()

    override fun initView() {
        // A missing type counts as 1; any value other than 2 shows the user agreement.
        val isPrivacy = arguments?.getInt(KEY_TYPE, 1) == 2
        findView<TextView>("mw_tv_title").text = if (isPrivacy) "隐私政策" else "用户协议"
        mWebView.initSetting()
        val url = if (isPrivacy) Config.initEntity?.privacy_url else Config.initEntity?.user_agreement_url
        // A missing initEntity or an empty URL gives a toast and leaves the page blank.
        if (url.isNullOrEmpty()) {
            showToast("暂无内容")
        } else {
            mWebView.loadUrl(url)
        }
    }

    override fun initData() {
    }

    override fun initListener() {
        setClickListener("mw_iv_close") { onBackPressed() }
    }
}
