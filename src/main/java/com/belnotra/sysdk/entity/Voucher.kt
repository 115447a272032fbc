/*
 * A voucher from getGameVoucherList or from payInit's voucher_list.
 */
package com.belnotra.sysdk.entity

import java.io.Serializable

class Voucher(
    val id: String = "",
    val money: Int = 0,
    val order_text: String? = null,
    val type_text: String? = null,
    val validity: String? = null,
    val game_name: String? = null,
    val game_id: String = "",
    val remark_text: String? = null,
    val remark: String = "",
    /** epoch seconds */
    val receive_time: Long = 0,
    val isUse: Boolean = false,
    val isFirstPayVoucher: Boolean = false,
    val isReceive: Boolean = false
) : Serializable {
    /**
     * Transient, so both Gson and Java serialization skip it. It starts false after parsing and
     * after any trip through a Bundle, and never comes from the reply.
     */
    @Transient
    var isClick: Boolean = false
}
