package com.belnotra.sysdk.entity

/**
 * expire stays 0 until the card is opened, so 0 must not be read as a time.
 */
class PurchaseCard(
    val isReceive: Boolean = false,
    val name: String? = null,
    /** epoch seconds; 0 when the card is not opened */
    val expire: Long = 0,
    val img_url: String? = null
)
