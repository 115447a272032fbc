/*
 * Sets a loading message on the state label, disables it, then asks the dialog to fetch the
 * denomination list.
 */
package com.belnotra.sysdk.ui.user

import android.view.View

internal class GetDenominationListClick(private val parent: GetDenominationListAction) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        parent.dialog.mTvState.text = "加载中,请稍候..."
        parent.dialog.mTvState.isEnabled = false
        parent.dialog.getDenominationList()
    }
}
