/*
 * The data of the aMap reply: three strings, empty by default.
 */
package com.belnotra.sysdk.entity

class MapEntity(
    val h5_MOBILE_PAY1: String = "",
    val PAY_QUERY: String = "",
    val REPORT_DATA: String = ""
)
