package com.belnotra.sysdk.ui.user

import android.view.View
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.entity.PayResultEntity
import com.belnotra.sysdk.http.Network
import com.belnotra.sysdk.http.RetrofitClient
import com.belnotra.sysdk.utils.DialogUtils

/**
 * The recharge dialog's pay button: checks the amount and the real name, then places the
 * recharge order and opens its pay page.
 */
internal class PayAction(val dialog: PlatCoinRechargeDialog) : (View) -> Unit {
    /**
     * Checks the amount, then real name, and only then places the order. A failed check returns
     * with no request.
     */
    override fun invoke(view: View) {
        val card = dialog.mSelectCardEntity
        // a card may be bought alone, with no coins
        if (dialog.mDenomination <= 0f && card == null) {
            dialog.showToast("请选择或输入充值金额")
            return
        }
        // Missing user info counts as not real-named. The confirm button runs PayRealNameAction
        // with this same action.
        if (UserHelper.getUserInfo()?.isRealName != true) {
            DialogUtils.showCommonDialog2(
                dialog.mActivity,
                "实名认证",
                "根据国家规定，充值前需要完成实名认证",
                "取消",
                "去认证",
                { _, d -> d.dismissAllowingStateLoss() },
                PayRealNameAction(this)
            )
            return
        }
        Network.request<PayResultEntity> {
            onSuccess { data ->
                if (!dialog.isAdded) {
                    return@onSuccess
                }
                val url = data.httpRedirectUrl
                if (url.isNullOrEmpty()) {
                    // no page to pay on: the balance shows what the order did
                    dialog.refreshPlatCoinNum()
                } else {
                    dialog.showPayPage(url)
                }
            }
            // With no card the id is sent empty. With a card alone the amount may be 0.
            request(dialog.mActivity, RetrofitClient.api.platCoinRecharge(dialog.mDenomination, card?.id ?: ""))
        }
    }
}
