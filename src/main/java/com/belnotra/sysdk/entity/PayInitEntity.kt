/*
 * The data of the payInit reply, as ApiService.payInit declares it.
 */
package com.belnotra.sysdk.entity

import java.io.Serializable

/**
 * platform_money is a var, so the balance can be updated after the reply is read. The lists are
 * mutable and start empty.
 */
class PayInitEntity(
    var platform_money: Float = 0f,
    val voucher_list: MutableList<Voucher> = mutableListOf(),
    val voucher_num: Int = 0,
    val platCoinVisible: Boolean = false,
    val wechatVisible: Boolean = false,
    val wechatQrVisible: Boolean = false,
    val aliVisible: Boolean = false,
    val aliQrVisible: Boolean = false,
    val is_card: Boolean = false,
    val card: MutableList<SMCEntity> = mutableListOf()
) : Serializable
