/*
 * Binds a mobile number to the logged-in account with an SMS code. The mode comes from the
 * arguments and changes only the title and the hint. getCode and bindMobile both check the number
 * first. On success the cached user and, when permitted, the local store get the new number, then
 * the dialog returns to the account centre. Back always reopens AccountDialog, while the dismiss
 * button closes without it.
 */
package com.belnotra.sysdk.ui.user

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.database.UserInfoDao
import com.belnotra.sysdk.ext.checkPhoneNumLegal
import com.belnotra.sysdk.ext.clickListener
import com.belnotra.sysdk.http.RetrofitClient
import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.utils.PermissionUtils
import com.belnotra.sysdk.widget.CountDownTimerTextView

/**
 * Binds a mobile to the account: mode 2 for an account with none, mode 3 for the new number after
 * VerifyCodeDialog checked the old one.
 */
class BindMobileDialog : BaseDialog() {

    private val mEtMobile by lazy { findView("mw_et_mobile") as EditText }
    private val mEtCode by lazy { findView("mw_et_code") as EditText }
    private val mTvGetCode by lazy { findView("mw_tv_get_code") as CountDownTimerTextView }
    /**
     * A missing mode falls back to MODE_BIND; only MODE_BIND_NEW changes any text.
     */
    private val mMode: Int by lazy { arguments?.getInt(KEY_MODE, MODE_BIND) ?: MODE_BIND }

    override fun getLayoutName(): String = "mw_bind_mobile"

    override fun initView() {
        (findView("mw_tv_title") as TextView).text = if (mMode == MODE_BIND_NEW) "绑定新手机" else "绑定手机"
        mEtMobile.hint = if (mMode == MODE_BIND_NEW) "请输入新手机号" else "请输入手机号"
    }

    override fun initListener() {
        setClickListener("mw_iv_back") { onBackPressed() }
        // Closes without reopening the account centre, unlike back.
        setClickListener("mw_tv_dismiss") { dismissAllowingStateLoss() }
        setClickListener("mw_tv_ok") { bindMobile() }
        mTvGetCode.clickListener { getCode() }
    }

    override fun initData() {
    }

    private fun getCode() {
        val mobile = mEtMobile.text.toString().trim()
        if (!mobile.checkPhoneNumLegal(mActivity)) return

        // Type 2 is this dialog's SMS type; MobileRegDialog sends 1.
        sendSmsCode(mobile, 2, mTvGetCode)
    }

    private fun bindMobile() {
        val mobile = mEtMobile.text.toString().trim()
        if (!mobile.checkPhoneNumLegal(mActivity)) return

        val code = mEtCode.text.toString().trim()
        if (code.isEmpty()) {
            showToast("请输入短信验证码")
            return
        }

        // Number and code are checked in that order, and the first failure stops before any
        // request.
        request(RetrofitClient.api.bindMobile(mobile, code)) {
            val userInfo = UserHelper.getUserInfo()
            userInfo?.mobile = mobile
            // The local store is updated only if there is cached user info and read-storage
            // permission was granted.
            if (userInfo != null && PermissionUtils.hasReadStoragePermission(mActivity)) {
                val userInfoDao = UserInfoDao(mActivity)
                userInfoDao.updateMobile(userInfo.uid, mobile)
                userInfoDao.closeDataBase()
            }
            showToast("手机绑定成功")
            // Goes through onBackPressed so that success, too, returns to the account centre.
            onBackPressed()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the countdown once its view is destroyed.
        mTvGetCode.release()
    }

    /**
     * Back returns to the account centre.
     */
    override fun onBackPressed() {
        // A new AccountDialog is shown before super closes this one.
        AccountDialog().show(mActivity)
        super.onBackPressed()
    }

    companion object {
        private const val KEY_MODE = "mode"

        /** binds a mobile to an account that has none */
        const val MODE_BIND = 2

        /** binds the new mobile after the old one was checked */
        const val MODE_BIND_NEW = 3

        /**
         * The mode goes into the arguments, where mMode reads it on first use.
         */
        fun newInstance(mode: Int): BindMobileDialog {
            val dialog = BindMobileDialog()
            dialog.arguments = Bundle().apply { putInt(KEY_MODE, mode) }
            return dialog
        }
    }
}
