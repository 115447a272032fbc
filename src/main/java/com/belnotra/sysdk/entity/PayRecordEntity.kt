/*
 * One entry of the getPayList reply.
 */
package com.belnotra.sysdk.entity

class PayRecordEntity(
    val order_id: String = "",
    val product_name: String? = null,
    val amount: Float = 0f,
    /** 1 paid, 0 unpaid */
    val status: Int = 0,
    /** epoch seconds */
    val add_time: Long = 0
) {
    /**
     * Only status 1 counts as paid, so any other code reads as unpaid.
     */
    val isPaid: Boolean get() = status == 1
}
