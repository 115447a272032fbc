/*
 * The wxPayQuery reply: an order status code and an optional url.
 */
package com.belnotra.sysdk.entity

class WXPayQueryEntity(
    val order_status: Int = 0,
    val url: String? = null
)
