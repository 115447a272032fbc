/*
 * Recomputes the amount due on every edit of the amount field: the typed denomination plus the
 * selected card's price, if any, written to the pay label.
 */
package com.belnotra.sysdk.ui.user

import com.belnotra.sysdk.ext.TextWatchDsl
import com.belnotra.sysdk.ext.visible

internal class AmountTextWatch(private val dialog: PlatCoinRechargeDialog) :
    (TextWatchDsl) -> Unit {
    override fun invoke(dsl: TextWatchDsl) {
        dsl.afterTextChanged { editable ->
            dialog.resetAllSelectAmountView()
            // Blank or non-numeric text counts as 0f.
            dialog.mDenomination = editable?.toString()?.trim()?.toFloatOrNull() ?: 0f
            dialog.mNeedPayAmount = if (dialog.mSelectCardEntity != null) {
                dialog.mDenomination + dialog.mSelectCardEntity!!.price.toFloat()
            } else {
                dialog.mDenomination
            }
            // Without a card the total is truncated to an integer, e.g. 50 shows ¥50元; with a card
            // priced 6 it shows ¥56.0元.
            dialog.mTvPlatCoinNeedPayAmount.text = if (null == dialog.mSelectCardEntity) {
                "¥" + dialog.mNeedPayAmount.toInt() + "元"
            } else {
                "¥" + dialog.mNeedPayAmount + "元"
            }
            if (dialog.mSelectCardEntity != null) {
                dialog.mwTvPaySmcTips.visible()
                dialog.mwTvPaySmcTips.text = "省钱卡费用￥" + dialog.mSelectCardEntity?.price + "同订单支付"
            }
        }
    }
}
