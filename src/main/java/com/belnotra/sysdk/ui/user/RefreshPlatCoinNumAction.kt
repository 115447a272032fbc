/*
 * Sets up a request that refreshes the platform coin balance and writes the returned count into
 * the dialog's balance label.
 */
package com.belnotra.sysdk.ui.user

import android.widget.TextView
import com.belnotra.sysdk.http.Network
import com.belnotra.sysdk.http.RetrofitClient

internal class RefreshPlatCoinNumAction(
    private val dialog: PlatCoinRechargeDialog,
    private val sign: String
) :
    (Network.Execute<Int>) -> Unit {
    override fun invoke(execute: Network.Execute<Int>) {
        // With no error toast and no loading dialog, a failed refresh leaves the old number on
        // screen.
        execute.showErrorToast = false
        execute.showDialog = false
        execute.request(
            dialog.mActivity,
            RetrofitClient.api.refreshPlatCoin(sign = sign)
        )
        execute.onSuccess {
            dialog.findView<TextView>("mw_tv_plat_coin_num").text = it.toString()
        }
    }
}
