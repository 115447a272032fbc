/*
 * Shows a password-reset dialog in which the user enters a mobile number, requests an SMS code,
 * and then submits that code with a new password. Both getCode and recoverPwd trim and check the
 * mobile number, build a signing string, take its MD5 and send it with the request. The code
 * button is a countdown text view that starts counting only after the SMS request succeeds, and it
 * is released in onDestroyView. Leaving through the back arrow or after a successful reset goes
 * through onBackPressed, which reopens the login dialog.
 */
package com.belnotra.sysdk.ui.login

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.belnotra.sysdk.common.java.SdkConstants
import com.belnotra.sysdk.ext.addTextChangedListenerDsl
import com.belnotra.sysdk.ext.changeVisible
import com.belnotra.sysdk.ext.checkPhoneNumLegal
import com.belnotra.sysdk.ext.clickListener
import com.belnotra.sysdk.http.RetrofitClient
import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.utils.DialogUtils
import com.belnotra.sysdk.utils.MD5Util
import com.belnotra.sysdk.utils.ResourceUtils
import com.belnotra.sysdk.utils.ToastUtils
import com.belnotra.sysdk.widget.CountDownTimerTextView

class ForgetPwdDialog : BaseDialog() {

    private val mEtMobile by lazy { findView("mw_et_mobile") as EditText }
    private val mEtCode by lazy { findView("mw_et_code") as EditText }
    private val mEtPwd by lazy { findView("mw_et_pwd") as EditText }
    internal val mIvMobileClear by lazy { findView("mw_iv_mobile_clear") as ImageView }
    private val mTvGetCode by lazy { findView("mw_tv_get_code") as CountDownTimerTextView }
    /**
     * Whether the password is shown in plain text. It starts hidden and is flipped by the eye
     * icon.
     */
    private var mPwdVisibility = false

    override fun getLayoutName(): String = "mw_forget_pwd"

    override fun initView() {

    }

    override fun initData() {

    }

    override fun initListener() {
        setClickListener("mw_iv_back") { onBackPressed() }
        setClickListener("mw_tv_ok") { recoverPwd() }
        setClickListener("mw_tv_kf") { DialogUtils.showKfDialog(mActivity) }

        mEtMobile.addTextChangedListenerDsl {
            afterTextChanged {
                // INVISIBLE rather than GONE keeps the clear icon's space in the layout, so the
                // row does not shift while typing.
                if (it != null && it.isNotEmpty()) {
                    mIvMobileClear.visibility = View.VISIBLE
                } else {
                    mIvMobileClear.visibility = View.INVISIBLE
                }
            }
        }

        mIvMobileClear.setOnClickListener {
            // Clearing the text fires afterTextChanged above, which hides the clear icon again.
            mEtMobile.setText(null)
        }

        mTvGetCode.clickListener {
            getCode()
        }

        setClickListener("mw_iv_pwd_visible") {
            mPwdVisibility = !mPwdVisibility
            mEtPwd.changeVisible(mPwdVisibility)
            (it as ImageView).setImageResource(
                    ResourceUtils.getDrawableId(mActivity, if (mPwdVisibility)
                        "mw_ic_pwd_visible" else "mw_ic_pwd_invisible"))
            // Puts the cursor back at the end of the password after the visibility change.
            mEtPwd.setSelection(mEtPwd.length())
        }
    }

    private fun recoverPwd() {
        val mobile = mEtMobile.text.toString().trim()
        if (!mobile.checkPhoneNumLegal(mActivity)) return

        val code = mEtCode.text.toString().trim()
        if (code.isEmpty()) {
            showToast("请输入短信验证码")
            return
        }

        val pwd = mEtPwd.text.toString().trim()
        if (pwd.isEmpty()) {
            showToast("请输入密码")
            return
        }

        // The signed fields use the same trimmed values sent in the request. CLIENT_KEY is
        // appended straight after the appid value with no separator, and the field order differs
        // from getCode's string.
        val sign = "mobile=$mobile&code=$code&password=$pwd&appid=${SdkConstants.APP_ID}${SdkConstants.CLIENT_KEY}"
        // Only the success path is handled here: it shows a toast, then returns to the login
        // dialog.
        request(RetrofitClient.api.recoverPwd(mobile, code, pwd, MD5Util.md5(sign)), onSuccess = {
            showToast("密码找回成功")
            onBackPressed()
        })

    }

    private fun getCode() {
        val mobile = mEtMobile.text.toString().trim()
        if (!mobile.checkPhoneNumLegal(mActivity)) return

        // The value 4 appears in both the signed string and the sendSms argument, so the two must
        // stay equal.
        val sign = "appid=${SdkConstants.APP_ID}&mobile=$mobile&type=4${SdkConstants.CLIENT_KEY}"

        request(RetrofitClient.api.sendSms(mobile, 4, MD5Util.md5(sign))) {
            ToastUtils.showToast(mActivity, "短信验证码已发送到您的手机，请注意查收")
            // The countdown starts only after the server accepts the send, so a failed request
            // leaves the button usable.
            mTvGetCode.startCountDown()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with startCountDown in getCode and runs once the dialog's view is torn down.
        mTvGetCode.release()
    }

    override fun onBackPressed() {
        // Opens the login dialog before super closes this one.
        DialogUtils.showLoginDialog(mActivity)
        super.onBackPressed()
    }
}
