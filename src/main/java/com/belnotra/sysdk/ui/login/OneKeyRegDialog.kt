/*
 * Shows the username and password of an account made by one-key register. Both values come in
 * through the arguments. The dialog can't be cancelled, so the only way out is the enter-game
 * button, which leads to the login-success dialog.
 */
package com.belnotra.sysdk.ui.login

import android.os.Bundle
import android.widget.TextView
import com.belnotra.sysdk.entity.UserInfo
import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.utils.DialogUtils

/**
 * Shows the account and password a one-key register made; the account is already logged in and
 * saved, so entering the game goes on with the login-success step.
 */
class OneKeyRegDialog : BaseDialog() {

    companion object {
        private const val KEY_PWD = "key_pwd"
        private const val KEY_USER_INFO = "key_user_info"

        /**
         * Values go into the arguments Bundle, which the framework restores when it recreates the
         * dialog.
         */
        fun newInstance(pwd: String, userInfo: UserInfo): OneKeyRegDialog {
            val args = Bundle()
            args.putString(KEY_PWD, pwd)
            args.putSerializable(KEY_USER_INFO, userInfo)
            val dialog = OneKeyRegDialog()
            dialog.arguments = args
            return dialog
        }
    }

    override fun getLayoutName(): String = "mw_one_key_register"

    override fun getCancelAble(): Boolean = false

    @Suppress("DEPRECATION")
    override fun initView() {
        // A missing argument, or one of another type, leaves the username text empty.
        val userInfo = arguments?.getSerializable(KEY_USER_INFO) as? UserInfo
        findView<TextView>("mw_tv_username").text = userInfo?.username ?: ""
        findView<TextView>("mw_tv_pwd").text = arguments?.getString(KEY_PWD) ?: ""
    }

    override fun initData() {
    }

    override fun initListener() {
        setClickListener("mw_tv_enter_game") {
            // Closes this dialog first, then opens the login-success one.
            dismissAllowingStateLoss()
            DialogUtils.showLoginSuccessDialog(mActivity)
        }
    }
}
