/*
 * Checks the currently bound mobile with an SMS code before a new one is bound. The number comes
 * from the stored user info and is read once. It is shown masked and used both to send the code
 * and for verifyMobile. On success this dialog closes and the bind dialog opens in MODE_BIND_NEW;
 * back instead returns to AccountDialog.
 */
package com.belnotra.sysdk.ui.user

import android.widget.EditText
import android.widget.TextView
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.ext.clickListener
import com.belnotra.sysdk.http.RetrofitClient
import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.utils.DialogUtils
import com.belnotra.sysdk.widget.CountDownTimerTextView

/**
 * Checks the bound mobile with an SMS code before a new one is bound.
 */
class VerifyCodeDialog : BaseDialog() {

    private val mEtCode by lazy { findView("mw_et_code") as EditText }
    private val mTvGetCode by lazy { findView("mw_tv_get_code") as CountDownTimerTextView }
    /**
     * Read once on first use; empty when no user info is stored.
     */
    private val mMobile: String by lazy { UserHelper.getUserInfo()?.mobile ?: "" }

    override fun getLayoutName(): String = "mw_verify_code"

    override fun initView() {
        // 13812345678 shows as 138****5678
        (findView("mw_tv_mobile") as TextView).text =
            if (mMobile.length >= 7) mMobile.take(3) + "****" + mMobile.takeLast(4) else mMobile
    }

    override fun initListener() {
        setClickListener("mw_iv_back") { onBackPressed() }
        setClickListener("mw_tv_dismiss") { dismissAllowingStateLoss() }
        setClickListener("mw_tv_ok") { verifyMobile() }
        mTvGetCode.clickListener { getCode() }
    }

    override fun initData() {
    }

    private fun getCode() {
        // Unlike ModifyPwdByMobileDialog, the number is not checked locally before sending.
        sendSmsCode(mMobile, 3, mTvGetCode)
    }

    private fun verifyMobile() {
        val code = mEtCode.text.toString().trim()
        if (code.isEmpty()) {
            showToast("请输入短信验证码")
            return
        }
        request(RetrofitClient.api.verifyMobile(mMobile, code)) {
            // Dismissed rather than backed out of, so AccountDialog is not reopened on the way to
            // binding.
            dismissAllowingStateLoss()
            DialogUtils.showBindMobileDialog(mActivity, BindMobileDialog.MODE_BIND_NEW)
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
