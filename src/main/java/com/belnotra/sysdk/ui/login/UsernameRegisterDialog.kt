/*
 * Registers an account either from a username and password typed by the user, or by one-key
 * registration, where the client makes up a six-digit password and takes the username from the
 * server's reply. Views are looked up lazily by name in the layout given by getLayoutName. Both
 * paths need the agreement checkbox ticked, send one API call through request, then mark the login
 * as successful and, only when read-storage permission is granted, save the credentials locally.
 * Going back reopens the login dialog.
 */
package com.belnotra.sysdk.ui.login

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.database.UserInfoDao
import com.belnotra.sysdk.entity.UserInfo
import com.belnotra.sysdk.entity.UserInfoDaoEntity
import com.belnotra.sysdk.ext.addTextChangedListenerDsl
import com.belnotra.sysdk.ext.changeVisible
import com.belnotra.sysdk.ext.checkPwdLegal
import com.belnotra.sysdk.ext.checkUsernameLegal
import com.belnotra.sysdk.http.RetrofitClient
import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.utils.DialogUtils
import com.belnotra.sysdk.utils.PermissionUtils
import com.belnotra.sysdk.utils.ResourceUtils
import com.belnotra.sysdk.utils.ToastUtils
import java.security.SecureRandom

/**
 * 用户注册
 */
class UsernameRegisterDialog : BaseDialog() {
    private val mEtUsername by lazy { findView("mw_et_username") as EditText }
    private val mEtPwd by lazy { findView("mw_et_pwd") as EditText }
    private val mCheckBox by lazy { findView("mw_checkbox") as CheckBox }
    private val mIvUsernameClear by lazy { findView("mw_iv_username_clear") as ImageView }
    /**
     * False means the password is hidden; each tap on the eye icon flips it.
     */
    private var mPwdVisibility = false

    override fun getLayoutName(): String {
        return "mw_username_register"
    }

    override fun initData() {

    }

    override fun initView() {
        mEtUsername.addTextChangedListenerDsl {
            afterTextChanged {
                // Null or empty text hides the clear icon with INVISIBLE, so it keeps its layout
                // space.
                mIvUsernameClear.visibility = if (it?.isNotEmpty() == true) View.VISIBLE else View.INVISIBLE
            }
        }
        mIvUsernameClear.setOnClickListener {
            mEtUsername.setText(null)
        }
    }

    override fun initListener() {
        setClickListener("mw_iv_back") {
            onBackPressed()
        }
        setClickListener("mw_tv_kf") {
            DialogUtils.showKfDialog(mActivity)
        }
        setClickListener("mw_tv_register") {
            register()
        }
        setClickListener("mw_tv_to_one_key_register") {
            oneKeyRegister()
        }
        setClickListener("mw_tv_user_agreement") {
            DialogUtils.showUserAgreementDialog(mActivity)
        }
        setClickListener("mw_tv_private_agreement") {
            DialogUtils.showUserAgreementDialog(mActivity, 2)
        }
        setClickListener("mw_tv_to_mobile_register") {
            // Opens mobile registration and then dismisses this dialog, so only one registration
            // dialog stays open.
            DialogUtils.showMobileRegDialog(mActivity)
            dismissAllowingStateLoss()
        }
        setClickListener("mw_iv_pwd_visible") {
            mPwdVisibility = !mPwdVisibility
            mEtPwd.changeVisible(mPwdVisibility)
            (it as ImageView).setImageResource(ResourceUtils.getDrawableId(mActivity, if (mPwdVisibility) "mw_ic_pwd_visible" else "mw_ic_pwd_invisible"))
            // Puts the caret back at the end of the password after the visibility switch.
            mEtPwd.setSelection(mEtPwd.length())
        }
    }

    private fun oneKeyRegister() {
        // This path reads no input fields, so the checkbox is the only check before the request.
        if (!mCheckBox.isChecked) {
            ToastUtils.showToast(mActivity, "请先同意用户注册协议和隐私政策")
            return
        }
        // six-digit password in 100000..999999
        val pwd = (SecureRandom().nextInt(900000) + 100000).toString()
        // The one generated pwd is sent to the server, shown to the user and stored, so all three
        // match; a draw of 0 gives "100000", which still has six digits.
        request(RetrofitClient.api.oneKeyRegister(pwd)) {
            DialogUtils.showOneKeyRegDialog(mActivity, pwd, it)
            UserHelper.loginSuccess(it)
            dismissAllowingStateLoss()
            insertUserInfo(it, it.username, pwd)
        }
    }

    private fun register() {
        // Checks run in this order: username, then password, then checkbox. The first one that
        // fails ends register with no request.
        val username = mEtUsername.text.toString().trim()
        if (!username.checkUsernameLegal(mActivity)) {
            return
        }
        val pwd = mEtPwd.text.toString().trim()
        if (!pwd.checkPwdLegal(mActivity)) {
            return
        }
        if (!mCheckBox.isChecked) {
            ToastUtils.showToast(mActivity, "请先同意用户注册协议和隐私政策")
            return
        }
        // The trimmed username and pwd are both sent and stored, so the saved credentials match
        // what the server got.
        request(RetrofitClient.api.usernameRegister(username, pwd)) {
            UserHelper.loginSuccess(it)
            insertUserInfo(it, username, pwd)
            dismissAllowingStateLoss()
            DialogUtils.showLoginSuccessDialog(mActivity)
        }
    }

    private fun insertUserInfo(userInfo: UserInfo, username: String, pwd: String) {
        // Without the permission nothing is written, but the login has already been recorded by
        // UserHelper.loginSuccess.
        if (PermissionUtils.hasReadStoragePermission(mActivity)) {
            val userInfoDao = UserInfoDao(mActivity)
            userInfoDao.insert(UserInfoDaoEntity(userInfo).apply {
                this.username = username
                this.pwd = pwd
            })
            // One DAO is opened and closed for each insert.
            userInfoDao.closeDataBase()
        }
    }

    override fun onBackPressed() {
        // Shows the login dialog before the base back handling runs.
        DialogUtils.showLoginDialog(mActivity)
        super.onBackPressed()
    }
}
