package com.belnotra.sysdk.entity

import java.io.Serializable

/**
 * A money-saving card: bought once, it gives coins at once and then every day.
 */
class SMCEntity(
    val id: String = "",
    val goods_name: String? = null,
    val price: String = "0",
    val first_send_currency: Int = 0,
    val day_send_currency: Int = 0,
    /** 1 week card, 2 month card */
    val type: Int = 1
) : Serializable {
    /**
     * A type other than 1 or 2 is neither week nor month. price is text, "0" by default.
     */
    val isWeekType: Boolean get() = type == 1
    val isMonthType: Boolean get() = type == 2
}
