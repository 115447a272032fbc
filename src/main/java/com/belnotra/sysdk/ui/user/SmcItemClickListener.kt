/*
 * Handles taps in the money-saving card list, keeping the adapter's selected position and the
 * summary labels under the list in step.
 */
package com.belnotra.sysdk.ui.user

import android.view.View
import android.widget.AdapterView
import com.belnotra.sysdk.entity.PayInitEntity
import com.belnotra.sysdk.ext.gone
import com.belnotra.sysdk.ext.visible
import com.belnotra.sysdk.ui.adapter.SmcAdapter

/**
 * Toggles the selected money-saving card; clicking the selected card again clears the selection.
 */
internal class SmcItemClickListener(
    private val smcAdapter: SmcAdapter,
    private val payInitEntity: PayInitEntity,
    private val dialog: PlatCoinRechargeDialog
) :
    AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Tapping the already selected row resets selectPosition to -1 and restores the zero-price
        // labels with the fee tip hidden.
        if (smcAdapter.selectPosition == position) {
            smcAdapter.selectPosition = -1
            smcAdapter.notifyDataSetChanged()
            dialog.mTvSmcPayAmount.text = "¥0元"
            dialog.mTvSmcPayValue.text = "省钱卡费用￥0同订单支付"
            dialog.mTvSmcPayValue.gone()
            dialog.mTvSmcSelectType.text = "应付金额："
        } else {
            // The adapter is refreshed so every row redraws against the new selection.
            smcAdapter.selectPosition = position
            smcAdapter.notifyDataSetChanged()
            // The card list is in adapter order.
            val smcEntity = payInitEntity.card[position]
            dialog.mTvSmcPayAmount.text = "¥" + smcEntity.price + "元"
            dialog.mTvSmcPayValue.text = "省钱卡费用￥" + smcEntity.price + "同订单支付"
            // Week type is checked before month type; a card flagged as neither gets the generic
            // label.
            dialog.mTvSmcSelectType.text =
                if (smcEntity.isWeekType) "周卡："
                else if (smcEntity.isMonthType) "月卡："
                else
                    "已选择"
            dialog.mTvSmcPayValue.visible()
        }
    }
}
