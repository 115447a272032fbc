/*
 * Builds the account menu from UserHelper's cached user info and Constant.HAS_SET_PWD, showing the
 * state of the password, the bound phone and real-name verification. Each row's click opens the
 * matching dialog through DialogUtils and mostly dismisses this one. Back returns to the float
 * home dialog.
 */
package com.belnotra.sysdk.ui.user

import android.support.v4.content.ContextCompat
import android.widget.TextView

import com.belnotra.sysdk.common.Config
import com.belnotra.sysdk.common.constant.Constant
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.entity.SmallUsername
import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.ui.pay.SdkRepositoryInterface
import com.belnotra.sysdk.utils.AppUtils
import com.belnotra.sysdk.utils.DialogUtils
import com.belnotra.sysdk.utils.ResourceUtils

class AccountDialog : BaseDialog() {

    override fun initData() {
    }

    override fun getLayoutName(): String = "mw_float_account"

    override fun initView() {

        if (!Constant.HAS_SET_PWD) {
            (findView("mw_tv_modify_pwd_tips") as TextView).text = "去设置"
        }

        val tvBindMobile = findView("mw_tv_bind_mobile_tips") as TextView
        val mobile = UserHelper.getUserInfo()?.mobile ?: ""

        // Only the first three and the characters from index 7 on stay visible, so "13812345678"
        // shows as "138****5678".
        if (mobile.isNotEmpty()) {
            // Hide the middle digits of the bound phone number
            tvBindMobile.text = mobile.substring(0, 3) + "****" + mobile.substring(7, mobile.length)
        } else {
            tvBindMobile.text = "去绑定"
        }
        // A bound number is drawn in the grey color resource and the bind prompt in orange.
        tvBindMobile.setTextColor(ContextCompat.getColor(mActivity, ResourceUtils.getColorId(mActivity, if (mobile.isNotEmpty())"mw_BDBDBD" else "mw_orange")))


        val tvRealName = findView("mw_tv_real_name_tips") as TextView
        // Status 0 reads as verified, 1 as in progress, 2 as failed, and any other value or
        // missing info as a prompt to verify.
        tvRealName.text = when(UserHelper.getUserInfo()?.real_name_status) {
            0 -> "已认证"
            1 -> "认证中"
            2 -> "认证失败"
            else -> "去认证"
        }

        // Colour and arrow use isRealName and isRealNaming rather than real_name_status: a
        // verified or pending user gets grey text with no arrow.
        tvRealName.setTextColor(ContextCompat.getColor(mActivity, ResourceUtils.getColorId(mActivity, if (UserHelper.getUserInfo()?.isRealName == true || UserHelper.getUserInfo()?.isRealNaming == true) "mw_BDBDBD" else "mw_orange")))
        tvRealName.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, if (UserHelper.getUserInfo()?.isRealName == true || UserHelper.getUserInfo()?.isRealNaming == true) null else ContextCompat.getDrawable(mActivity, ResourceUtils.getDrawableId(mActivity, "mw_ic_arrow_right")), null)
    }

    override fun initListener() {
        this.setClickListener("mw_iv_back") {
            this.onBackPressed()
        }

        this.setClickListener("mw_tv_dismiss") {
            dismissAllowingStateLoss()
        }

        this.setClickListener("mw_ll_app") {
            launchApp()
        }

        this.setClickListener("mw_ll_pay_list") {
            DialogUtils.showPayListDialog(mActivity)
            dismissAllowingStateLoss()
        }

        this.setClickListener("mw_ll_cancel_account") {
            FloatAccountSafeDialog().show(mActivity)
            dismissAllowingStateLoss()
        }

        this.setClickListener("mw_ll_bind_mobile") {
            // With no bound mobile the bind dialog opens in MODE_BIND, otherwise the verify-code
            // dialog opens.
            if (UserHelper.getUserInfo()?.mobile.isNullOrEmpty()) DialogUtils.showBindMobileDialog(mActivity, BindMobileDialog.MODE_BIND) else DialogUtils.showVerifyCodeDialog(mActivity)
            dismissAllowingStateLoss()
        }

        // The real-name row only gets a handler when the user is not yet verified. If verification
        // is pending, a click only shows a toast and the dialog stays open.
        if (UserHelper.getUserInfo()?.isRealName != true) {
            this.setClickListener("mw_ll_real_name") {

                if (UserHelper.getUserInfo()?.isRealNaming == true) {
                    showToast("实名认证中，请耐心等待结果")
                    return@setClickListener
                }

                dismissAllowingStateLoss()
                DialogUtils.showRealNameDialog(mActivity, SmallUsername(UserHelper.getSmallUserInfo()?.app_uid
                        ?: "", UserHelper.getSmallUserInfo()?.username ?: ""), 1)
            }
        }

        this.setClickListener("ll_tv_modify_pwd") {
            // Without a set password the mobile-based password dialog opens instead of the regular
            // modify dialog.
            if (!Constant.HAS_SET_PWD)
                DialogUtils.showModifyPwdByMobileDialog(mActivity)
            else
                DialogUtils.showModifyPwdDialog(mActivity)
            dismissAllowingStateLoss()
        }
    }

    private fun launchApp() {
        // Config.IS_TO_MWSY picks which of two package names to look for; if that app is absent,
        // the box_url page opens.
        val appName = if (Config.IS_TO_MWSY) "com.shanling.mwgame" else "com.shanling.mwzs"

        if (AppUtils.checkAppInstalled(mActivity, appName)) {
            AppUtils.launchApp(mActivity, appName)
        } else {
            AppUtils.toWeb(mActivity, SdkRepositoryInterface.getInstance().box_url)
        }
    }

    /**
     * The float home dialog is shown before the base back handling, so both the back icon and the
     * system back return there.
     */
    override fun onBackPressed() {
        DialogUtils.showFloatHomeDialog(mActivity)
        super.onBackPressed()
    }
}
