/*
 * Opens the SDK's dialogs, one function per dialog. Each function builds a new dialog, by a
 * no-argument constructor or by a newInstance factory that takes the dialog's arguments, attaches
 * any listeners, and then calls show with the activity. The object holds no state, so every call
 * is independent. Functions that take a Context cast it to Activity, so the caller must pass an
 * activity; any other Context throws ClassCastException at the cast.
 */
package com.belnotra.sysdk.utils

import android.app.Activity
import android.content.Context
import android.widget.TextView
import com.belnotra.sysdk.entity.ActivityEntity
import com.belnotra.sysdk.entity.PayInitEntity
import com.belnotra.sysdk.entity.SmallUsername
import com.belnotra.sysdk.entity.UserInfo
import com.belnotra.sysdk.ui.login.KfDialog
import com.belnotra.sysdk.ui.login.LoginDialog
import com.belnotra.sysdk.ui.login.LoginSuccessDialog
import com.belnotra.sysdk.ui.login.MobileRegDialog
import com.belnotra.sysdk.ui.login.OneKeyRegDialog
import com.belnotra.sysdk.ui.login.SmallUsernameDialog
import com.belnotra.sysdk.ui.login.UserAgreementDialog
import com.belnotra.sysdk.ui.real_name.AntiAddictionNoticeDialog
import com.belnotra.sysdk.ui.real_name.CommonAntiAddictionDialog
import com.belnotra.sysdk.ui.real_name.RealNameDialog
import com.belnotra.sysdk.ui.user.ActivityDetailDialog
import com.belnotra.sysdk.ui.user.ActivityDialog
import com.belnotra.sysdk.ui.user.BindMobileDialog
import com.belnotra.sysdk.ui.user.FloatHomeDialog
import com.belnotra.sysdk.ui.user.ModifyPwdByMobileDialog
import com.belnotra.sysdk.ui.user.ModifyPwdDialog
import com.belnotra.sysdk.ui.user.PayListDialog
import com.belnotra.sysdk.ui.user.PlatCoinRechargeDialog
import com.belnotra.sysdk.ui.user.VerifyCodeDialog
import com.belnotra.sysdk.widget.CommonDialog
import com.belnotra.sysdk.widget.CommonDialog2

/**
 * Opens the SDK's dialogs. A Context given here is the game's activity (ContextProvider.context);
 * the dialogs may be asked for from a timer's thread and are shown on the main thread.
 */
object DialogUtils {

    fun showLoginDialog(activity: Activity) {
        LoginDialog().show(activity)
    }

    fun showLoginSuccessDialog(activity: Activity) {
        LoginSuccessDialog().show(activity)
    }

    fun showSmallUsernameDialog(activity: Activity) {
        SmallUsernameDialog().show(activity)
    }

    fun showMobileRegDialog(activity: Activity) {
        MobileRegDialog().show(activity)
    }

    fun showOneKeyRegDialog(activity: Activity, pwd: String, userInfo: UserInfo) {
        OneKeyRegDialog.newInstance(pwd, userInfo).show(activity)
    }

    /**
     * type 1 the user agreement, 2 the privacy policy
     */
    fun showUserAgreementDialog(activity: Activity, type: Int = 1) {
        UserAgreementDialog.newInstance(type).show(activity)
    }

    /**
     * fromFloat: opened from the floating menu or a game screen rather than from the login dialogs
     */
    fun showKfDialog(activity: Activity, fromFloat: Boolean = false) {
        KfDialog.newInstance(fromFloat).show(activity)
    }

    /**
     * type 1 from the account centre, 2 at the end of try-play, 3 before a platform-coin pay
     */
    fun showRealNameDialog(context: Context, smallUsername: SmallUsername? = null, type: Int, cancelable: Boolean = true) {
        // smallUsername defaults to null and cancelable to true, so only type has to be passed;
        // the cast throws ClassCastException for a Context that is not an Activity.
        RealNameDialog.newInstance(smallUsername, type, cancelable).show(context as Activity)
    }

    fun showFloatHomeDialog(activity: Activity) {
        FloatHomeDialog().show(activity)
    }

    fun showActivityDialog(activity: Activity) {
        ActivityDialog().show(activity)
    }

    fun showActivityDetailDialog(activity: Activity, entity: ActivityEntity) {
        ActivityDetailDialog.newInstance(entity).show(activity)
    }

    fun showPayListDialog(activity: Activity) {
        PayListDialog().show(activity)
    }

    /**
     * mode 2 binds a mobile to an account that has none; 3 binds a new one after the old was checked
     */
    fun showBindMobileDialog(activity: Activity, mode: Int) {
        BindMobileDialog.newInstance(mode).show(activity)
    }

    fun showVerifyCodeDialog(activity: Activity) {
        VerifyCodeDialog().show(activity)
    }

    fun showModifyPwdDialog(activity: Activity) {
        ModifyPwdDialog().show(activity)
    }

    fun showModifyPwdByMobileDialog(activity: Activity) {
        ModifyPwdByMobileDialog().show(activity)
    }

    @JvmStatic
    fun showCommonDialog(
        activity: Activity,
        title: String,
        content: String,
        cancelVisible: Boolean = true,
        confirmText: String = "确定",
        confirmListener: ((TextView, CommonDialog) -> Unit)?
    ) {
        // Named arguments fill cancelVisible and confirmText in the factory; the defaults give a
        // visible cancel button and the confirm text "确定".
        val dialog = CommonDialog.newInstance(title, content, cancelVisible = cancelVisible, confirmText = confirmText)
        // A null confirmListener attaches nothing, so confirm does whatever the dialog does
        // without a listener.
        confirmListener?.let { dialog.setConfirmListener(it) }
        dialog.show(activity)
    }

    fun showCommonDialog2(
        context: Context,
        title: String,
        content: String,
        cancelText: String,
        confirmText: String,
        cancelListener: (TextView, CommonDialog2) -> Unit,
        confirmListener: (TextView, CommonDialog2) -> Unit
    ) {
        // Unlike showCommonDialog, both listeners are non-null here and are always attached before
        // show.
        val dialog = CommonDialog2.newInstance(title, content, cancelText, confirmText)
        dialog.setCancelListener(cancelListener)
        dialog.setConfirmListener(confirmListener)
        dialog.show(context as Activity)
    }

    fun showAntiAddictionDialog(context: Context, title: String, content: String, confirmListener: (TextView, CommonAntiAddictionDialog) -> Unit) {
        // Every call passes the same fixed true as the factory's third argument, so callers of
        // this function cannot change it.
        val dialog = CommonAntiAddictionDialog.newInstance(title, content, true)
        dialog.setConfirmListener(confirmListener)
        dialog.show(context as Activity)
    }

    fun showAntiAddictionNoticeDialog(activity: Activity) {
        AntiAddictionNoticeDialog.newInstance().show(activity)
    }

    /**
     * The recharge dialog opened on its money-saving-card page.
     */
    fun showSmcDialog(activity: Activity, payInitEntity: PayInitEntity) {
        // diffMoney is 0 and the third argument is true here, where showPlatCoinRechargeDialog
        // passes the shortfall and false; this path sets no refresh callback.
        PlatCoinRechargeDialog.newInstance(0f, payInitEntity, true).show(activity)
    }

    /**
     * diffMoney: what the balance lacks; onRefresh runs when the balance may have changed
     */
    fun showPlatCoinRechargeDialog(activity: Activity, diffMoney: Float, payInitEntity: PayInitEntity, onRefresh: () -> Unit) {
        val dialog = PlatCoinRechargeDialog.newInstance(diffMoney, payInitEntity, false)
        // The callback is attached before show, so it is in place from the moment the dialog
        // appears.
        dialog.setOnRefresh(onRefresh)
        dialog.show(activity)
    }
}
