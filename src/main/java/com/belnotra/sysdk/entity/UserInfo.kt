/*
 * The account that login, register and authLogin replies return. UserHelper.loginSuccess keeps it
 * and saves its uid and token.
 */
package com.belnotra.sysdk.entity

import java.io.Serializable

class UserInfo(
    val uid: String = "",
    val username: String = "",
    val token: String = "",
    var mobile: String? = null,
    val nick_name: String? = null,
    val game_name: String? = null,
    /** 0 verified, 1 pending, 2 failed, other none */
    var real_name_status: Int = -1,
    /** 1 when the account has a password */
    val has_password: Int = 1,
    val activity_info: ActivityInfo? = null
) : Serializable {
    /**
     * With the default of -1, both isRealName and isRealNaming are false.
     */
    val isRealName: Boolean get() = real_name_status == 0
    val isRealNaming: Boolean get() = real_name_status == 1

    /**
     * The default sample_duration is 60 seconds.
     */
    class ActivityInfo(
        val shouldResetTimeInDifferentDay: Boolean = false,
        /** seconds */
        val sample_duration: Float = 60f
    ) : Serializable
}
