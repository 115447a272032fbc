/*
 * The order reply of gameToPay and platCoinRecharge.
 */
package com.belnotra.sysdk.entity

class PayResultEntity(
    val orderid: String? = null,
    val httpRedirectUrl: String? = null
)
