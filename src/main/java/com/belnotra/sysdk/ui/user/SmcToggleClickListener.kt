/*
 * Runs when leaving the card page. With a card chosen, it stores the card in the dialog, adds its
 * price to the amount and shows the fee tip; otherwise it clears the card and recomputes the
 * amount alone. Either way it swaps the card panel for the coin panel.
 */
package com.belnotra.sysdk.ui.user

import android.view.View
import com.belnotra.sysdk.entity.PayInitEntity
import com.belnotra.sysdk.ext.gone
import com.belnotra.sysdk.ext.invisible
import com.belnotra.sysdk.ext.visible
import com.belnotra.sysdk.ui.adapter.SmcAdapter

/**
 * Applies the money-saving card choice to the platform coin payment and returns to the coin page.
 */
internal class SmcToggleClickListener(
    private val smcAdapter: SmcAdapter,
    private val payInitEntity: PayInitEntity,
    private val dialog: PlatCoinRechargeDialog
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The entity is read from card by the adapter's selectPosition, so both lists must share
        // order.
        if (smcAdapter.isSelect()) {//省钱卡
            val smcEntity = payInitEntity.card[smcAdapter.selectPosition]
            dialog.mTvSaveMoney.text =
                if (smcEntity.isWeekType) "已选择周卡"
                else if (smcEntity.isMonthType) "已选择月卡"
                else "已省¥" + smcEntity.first_send_currency + "元"
            dialog.mTvSaveMoney.visible()
            dialog.mTvToSmc.gone()
            dialog.mSelectCardEntity = smcEntity
            val numStr = dialog.mEtAmount.text
            // A typed amount takes priority, e.g. "50" with price 6 gives 56.0; otherwise the
            // stored denomination is used, scaled by mDiscount / 10 when the discount is positive.
            if (numStr.isNotEmpty()) {
                val num = dialog.mEtAmount.text.toString().toInt()
                dialog.mDenomination = dialog.mEtAmount.text.toString().toFloat()
                dialog.mNeedPayAmount = num + smcEntity.price.toFloat()
            } else {
                dialog.mNeedPayAmount =
                    if (dialog.mDiscount > 0) dialog.mDenomination * (dialog.mDiscount / 10) + smcEntity.price.toFloat()
                    else dialog.mDenomination + smcEntity.price.toFloat()
            }

            // With a card, the total keeps its decimal part, unlike the typed no-card case below.
            dialog.mTvPlatCoinNeedPayAmount.text = "¥" + dialog.mNeedPayAmount + "元"
            dialog.mTvSmcSelectType.text =
                if (smcEntity.isWeekType) "已选择周卡"
                else if (smcEntity.isMonthType) "已选择月卡"
                else "已省¥" + smcEntity.first_send_currency + "元"
            dialog.mwTvPaySmcTips.visible()
            dialog.mwTvPaySmcTips.text = "省钱卡费用￥" + smcEntity.price + "同订单支付"
        } else {
            // Clearing mSelectCardEntity makes later edits in the amount field ignore card prices.
            dialog.mSelectCardEntity = null
            dialog.mTvSaveMoney.gone()
            dialog.mTvToSmc.visible()
            dialog.mwTvPaySmcTips.gone()
            val numStr = dialog.mEtAmount.text
            if (numStr.isNotEmpty()) {
                val num = dialog.mEtAmount.text.toString().toInt()
                dialog.mDenomination = num.toFloat()
                dialog.mNeedPayAmount = dialog.mDenomination
                // The typed amount is shown truncated to an integer, matching the amount watcher's
                // no-card display.
                dialog.mTvPlatCoinNeedPayAmount.text = "¥" + dialog.mNeedPayAmount.toInt() + "元"
            } else {
                dialog.mNeedPayAmount =
                    if (dialog.mDiscount > 0) dialog.mDenomination * (dialog.mDiscount / 10) else dialog.mDenomination
                dialog.mTvPlatCoinNeedPayAmount.text = "¥" + dialog.mNeedPayAmount + "元"
            }
        }
        // The panel swap and title reset run after both branches.
        dialog.mLlPayCoinContent.visible()
        dialog.mLlSmcContent.invisible()
        dialog.mTvTitle.text = "充值平台币"
    }
}
