/*
 * The data of the doInit reply, the server's switches and texts for this game. Config keeps one
 * instance in Config.initEntity. Every property has a default, so Kotlin also gives the class a
 * no-argument constructor. It is Serializable, so it can travel in a Bundle or Intent extra.
 */
package com.belnotra.sysdk.entity

import java.io.Serializable

class InitEntity(
    val isH5PayMode: Boolean = false,
    val isToMwsy: Boolean = false,
    val isUnderAgeMod: Boolean = false,
    val isVisitorMod: Boolean = false,
    val isForceRealName: Boolean = false,
    val isSupportAccelerate: Boolean = false,
    val isCloseService: Boolean = false,
    /** hours */
    val try_play_duration: Float = 1f,
    /** hours */
    val under_age_game_duration: Float = 0f,
    val duration_limit_pram: DurationLimitParam? = null,
    val fast_forward_type: String? = null,
    val duration_limit_note: String? = null,
    val recharge_limit_note: String? = null,
    val discount: String? = null,
    val platform_money_enabled: Int = 1,
    val isdisplay_ad: Int = 0,
    val register_enabled: Int = 1,
    val name_auth_enabled: Int = 1,
    val bind_mobile_enabled: Int = 1,
    val ad_url: String? = null,
    val ad_pic: String? = null,
    val box_url: String? = null,
    val rebate: Int = 0,
    val isRealName: Boolean = false,
    val activity_info: ActivityInfo? = null,
    val kf_qq: String? = null,
    val kf_phone: String? = null,
    val user_agreement_url: String? = null,
    val privacy_url: String? = null
) : Serializable {

    /**
     * Serializable like its outer class; otherwise writing an InitEntity that holds one would
     * fail.
     */
    class DurationLimitParam(val game_end: String? = null) : Serializable

    /**
     * Holds only an id, which is empty by default.
     */
    class ActivityInfo(val id: String = "") : Serializable
}
