/*
 * Lets a player set a password by proving they own a mobile number with an SMS code. The mobile
 * field is prefilled from the stored user info and can still be edited, and the get-code button
 * sends a code to whatever number is typed. OK checks the number, the code and the password in
 * that order, then calls setPwdByMobile. On success it sets Constant.HAS_SET_PWD, copies the
 * password into the local UserInfoDao store when it can, and returns to AccountDialog.
 */
package com.belnotra.sysdk.ui.user

import android.widget.EditText
import android.widget.ImageView
import com.belnotra.sysdk.common.constant.Constant
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.database.UserInfoDao
import com.belnotra.sysdk.ext.changeVisible
import com.belnotra.sysdk.ext.checkPhoneNumLegal
import com.belnotra.sysdk.ext.checkPwdLegal
import com.belnotra.sysdk.ext.clickListener
import com.belnotra.sysdk.http.RetrofitClient
import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.utils.PermissionUtils
import com.belnotra.sysdk.utils.ResourceUtils
import com.belnotra.sysdk.widget.CountDownTimerTextView

/**
 * Sets a password for an account that has none, checked by an SMS code to its mobile.
 */
class ModifyPwdByMobileDialog : BaseDialog() {

    private val mEtMobile by lazy { findView("mw_et_mobile") as EditText }
    private val mEtCode by lazy { findView("mw_et_code") as EditText }
    private val mEtPwd by lazy { findView("mw_et_pwd") as EditText }
    private val mTvGetCode by lazy { findView("mw_tv_get_code") as CountDownTimerTextView }
    /**
     * Starts false, so the password begins hidden; each eye tap flips it.
     */
    private var mPwdVisibility = false

    override fun getLayoutName(): String = "mw_modify_pwd_by_mobile"

    override fun initView() {
        // With no stored user info the field starts empty and the player types the number.
        mEtMobile.setText(UserHelper.getUserInfo()?.mobile ?: "")
    }

    override fun initListener() {
        setClickListener("mw_iv_back") { onBackPressed() }
        // Closes outright; unlike back, it does not reopen AccountDialog.
        setClickListener("mw_tv_dismiss") { dismissAllowingStateLoss() }
        setClickListener("mw_tv_ok") { setPwd() }
        mTvGetCode.clickListener { getCode() }
        setClickListener("mw_iv_pwd_visible") {
            mPwdVisibility = !mPwdVisibility
            mEtPwd.changeVisible(mPwdVisibility)
            (it as ImageView).setImageResource(ResourceUtils.getDrawableId(mActivity, if (mPwdVisibility) "mw_ic_pwd_visible" else "mw_ic_pwd_invisible"))
            // Moves the cursor to the end after the visibility change, so further typing appends.
            mEtPwd.setSelection(mEtPwd.length())
        }
    }

    override fun initData() {
    }

    private fun getCode() {
        val mobile = mEtMobile.text.toString().trim()
        // A number that fails checkPhoneNumLegal stops here, and no code is sent.
        if (!mobile.checkPhoneNumLegal(mActivity)) return

        sendSmsCode(mobile, 5, mTvGetCode)
    }

    private fun setPwd() {
        val mobile = mEtMobile.text.toString().trim()
        if (!mobile.checkPhoneNumLegal(mActivity)) return

        val code = mEtCode.text.toString().trim()
        if (code.isEmpty()) {
            showToast("请输入短信验证码")
            return
        }
        // The password is trimmed before both the check and the request, so the one sent and
        // stored has no surrounding spaces.
        val pwd = mEtPwd.text.toString().trim()
        if (!pwd.checkPwdLegal(mActivity)) return

        request(RetrofitClient.api.setPwdByMobile(mobile, code, pwd)) {
            Constant.HAS_SET_PWD = true
            val uid = UserHelper.getUserInfo()?.uid
            // The local copy is updated only when a uid is known and read-storage permission is
            // granted; otherwise only the server holds the new password.
            if (uid != null && PermissionUtils.hasReadStoragePermission(mActivity)) {
                val userInfoDao = UserInfoDao(mActivity)
                userInfoDao.updatePwd(uid, pwd)
                // The DAO is opened for this single update and closed right after it.
                userInfoDao.closeDataBase()
            }
            showToast("密码设置成功")
            onBackPressed()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mTvGetCode.release()
    }

    /**
     * Back returns to the account centre.
     */
    override fun onBackPressed() {
        AccountDialog().show(mActivity)
        super.onBackPressed()
    }
}
