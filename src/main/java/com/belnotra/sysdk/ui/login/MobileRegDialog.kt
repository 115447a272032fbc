/*
 * Registers a new account with a mobile number, an SMS code and a password. Taps on the code
 * button and the register button both check the number first. register then checks the remaining
 * fields and calls mobileRegister. With the result it logs the user in, may save the account on
 * the device, and hands over to the login-success dialog. Back reopens the login dialog, and the
 * countdown view is released when the view is destroyed.
 */
package com.belnotra.sysdk.ui.login

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.database.UserInfoDao
import com.belnotra.sysdk.entity.UserInfoDaoEntity
import com.belnotra.sysdk.ext.addTextChangedListenerDsl
import com.belnotra.sysdk.ext.changeVisible
import com.belnotra.sysdk.ext.checkPhoneNumLegal
import com.belnotra.sysdk.ext.checkPwdLegal
import com.belnotra.sysdk.ext.clickListener
import com.belnotra.sysdk.http.RetrofitClient
import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.utils.DialogUtils
import com.belnotra.sysdk.utils.PermissionUtils
import com.belnotra.sysdk.utils.ResourceUtils
import com.belnotra.sysdk.widget.CountDownTimerTextView

/**
 * 手机注册: mobile, SMS code and password.
 */
class MobileRegDialog : BaseDialog() {

    /**
     * Each view is looked up by its layout name on first use and kept after that.
     */
    private val mEtMobile by lazy { findView<EditText>("mw_et_mobile") }
    private val mIvMobileClear by lazy { findView<ImageView>("mw_iv_mobile_clear") }
    private val mEtCode by lazy { findView<EditText>("mw_et_code") }
    private val mTvGetCode by lazy { findView<CountDownTimerTextView>("mw_tv_get_code") }
    private val mEtPwd by lazy { findView<EditText>("mw_et_pwd") }
    private val mCheckBox by lazy { findView<CheckBox>("mw_checkbox") }
    /**
     * Starts false, so the password is hidden until the eye icon is first tapped.
     */
    private var mPwdVisibility = false

    override fun getLayoutName(): String = "mw_mobile_register"

    override fun initView() {
        mEtMobile.addTextChangedListenerDsl {
            afterTextChanged {
                // INVISIBLE keeps the icon's space, so the row does not reflow as the text empties
                // or fills.
                mIvMobileClear.visibility = if (it?.isNotEmpty() == true) View.VISIBLE else View.INVISIBLE
            }
        }
    }

    override fun initData() {
    }

    override fun initListener() {
        setClickListener("mw_iv_back") { onBackPressed() }
        setClickListener("mw_tv_kf") { DialogUtils.showKfDialog(mActivity) }
        setClickListener("mw_tv_register") { register() }
        setClickListener("mw_tv_user_agreement") { DialogUtils.showUserAgreementDialog(mActivity) }
        // Type 2 makes UserAgreementDialog show the privacy policy instead of the user agreement.
        setClickListener("mw_tv_private_agreement") { DialogUtils.showUserAgreementDialog(mActivity, 2) }
        // Emptying the field fires afterTextChanged, which hides this icon again.
        mIvMobileClear.setOnClickListener { mEtMobile.setText(null) }
        mTvGetCode.clickListener { getCode() }
        setClickListener("mw_iv_pwd_visible") {
            mPwdVisibility = !mPwdVisibility
            mEtPwd.changeVisible(mPwdVisibility)
            (it as ImageView).setImageResource(ResourceUtils.getDrawableId(mActivity, if (mPwdVisibility) "mw_ic_pwd_visible" else "mw_ic_pwd_invisible"))
            // Puts the cursor back at the end of the text after the visibility change.
            mEtPwd.setSelection(mEtPwd.length())
        }
    }

    private fun getCode() {
        val mobile = mEtMobile.text.toString().trim()
        if (!mobile.checkPhoneNumLegal(mActivity)) return

        // This dialog sends SMS type 1, while BindMobileDialog sends 2; the countdown view is
        // passed so it can run its timer.
        sendSmsCode(mobile, 1, mTvGetCode)
    }

    /**
     * Checks run in a fixed order: number, code, password, then agreement. The first failure shows
     * its message and stops, so no request goes out.
     */
    private fun register() {
        val mobile = mEtMobile.text.toString().trim()
        if (!mobile.checkPhoneNumLegal(mActivity)) return

        val code = mEtCode.text.toString().trim()
        if (code.isEmpty()) {
            showToast("请输入短信验证码")
            return
        }

        // The password is trimmed, so spaces at either end are neither checked, sent nor saved.
        val pwd = mEtPwd.text.toString().trim()
        if (!pwd.checkPwdLegal(mActivity)) return

        if (!mCheckBox.isChecked) {
            showToast("请先同意用户注册协议和隐私政策")
            return
        }

        request(RetrofitClient.api.mobileRegister(mobile, code, pwd)) { userInfo ->
            UserHelper.loginSuccess(userInfo)
            // Without read-storage permission the login still succeeds, but the account is not
            // written to the local store.
            if (PermissionUtils.hasReadStoragePermission(mActivity)) {
                val userInfoDao = UserInfoDao(mActivity)
                userInfoDao.insert(UserInfoDaoEntity(userInfo).apply {
                    this.username = userInfo.username
                    // The typed password is saved with the entity, next to the username the server
                    // returned.
                    this.pwd = pwd
                })
                userInfoDao.closeDataBase()
            }
            // The state-loss variant lets the dismiss go through even after the activity has saved
            // its state.
            dismissAllowingStateLoss()
            DialogUtils.showLoginSuccessDialog(mActivity)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the countdown so it no longer drives a view that is gone.
        mTvGetCode.release()
    }

    override fun onBackPressed() {
        // The login dialog is shown before super closes this one, so the player is never left
        // without a dialog.
        DialogUtils.showLoginDialog(mActivity)
        super.onBackPressed()
    }
}
