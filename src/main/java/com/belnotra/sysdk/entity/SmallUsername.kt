/*
 * One item in the addSmallUsername and getSmallUsernameList replies.
 */
package com.belnotra.sysdk.entity

import java.io.Serializable

class SmallUsername(
    val app_uid: String = "",
    val nick_name: String = ""
) : Serializable
