/*
 * Builds the request for the preset recharge amounts of a PlatCoinRechargeDialog. Success and
 * error handlers are set on the Network.Execute before the request is sent. Each handler first
 * checks that the dialog is still added.
 */
package com.belnotra.sysdk.ui.user

import com.belnotra.sysdk.ext.gone
import com.belnotra.sysdk.ext.visible
import com.belnotra.sysdk.http.Network
import com.belnotra.sysdk.http.RetrofitClient

/**
 * Loads the preset recharge amounts without a loading dialog; a failure turns mTvState into a
 * retry button.
 */
internal class GetDenominationListAction(val dialog: PlatCoinRechargeDialog) :
    (Network.Execute<MutableList<Int>>) -> Unit {
    /**
     * Turning off the loading dialog leaves mTvState as the only sign of progress.
     */
    override fun invoke(execute: Network.Execute<MutableList<Int>>) {
        execute.showDialog = false
        execute.onSuccess { list ->
            if (!dialog.isAdded) {
                return@onSuccess
            }
            dialog.showDenominationList(list)
            dialog.mTvState.gone()
        }
        execute.onError {
            if (!dialog.isAdded) {
                return@onError
            }
            dialog.mTvState.text = "加载失败,点击重试"
            // The state text is enabled again so it can take the retry tap.
            dialog.mTvState.isEnabled = true
            dialog.mTvState.visible()
            // The click gets this action, so a tap can run the same request again.
            dialog.mTvState.setOnClickListener(GetDenominationListClick(this))
        }
        // Sent last, after both handlers are in place.
        execute.request(dialog.mActivity, RetrofitClient.api.getDenominationList())
    }
}
