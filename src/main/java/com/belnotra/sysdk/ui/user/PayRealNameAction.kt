/*
 * Dismisses the prompt dialog and opens the real-name dialog for the current user from the payment
 * dialog's activity.
 */
package com.belnotra.sysdk.ui.user

import android.widget.TextView
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.entity.SmallUsername
import com.belnotra.sysdk.utils.DialogUtils
import com.belnotra.sysdk.widget.CommonDialog2

internal class PayRealNameAction(private val parent: PayAction) :
    (TextView, CommonDialog2) -> Unit {
    override fun invoke(view: TextView, dialog: CommonDialog2) {
        dialog.dismissAllowingStateLoss()
        val activity = parent.dialog.mActivity
        val smallUserInfo = UserHelper.getSmallUserInfo()
        // A missing small-user record or nickname falls back to an empty string, so the real-name
        // dialog still opens.
        val appUid = smallUserInfo?.app_uid ?: ""
        val nickName = UserHelper.getUserInfo()?.nick_name ?: ""
        DialogUtils.showRealNameDialog(
            activity,
            SmallUsername(appUid, nickName),
            3
        )
    }
}
