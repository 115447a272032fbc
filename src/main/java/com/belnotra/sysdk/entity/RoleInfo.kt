/*
 * The game's role data, every field a nullable string.
 */
package com.belnotra.sysdk.entity

import com.google.gson.Gson

class RoleInfo {
    var dataType: String? = null
    var serverID: String? = null
    var serverNAME: String? = null
    var roleID: String? = null
    var roleNAME: String? = null
    var roleLevel: String? = null
    var moneyNum: String? = null
    var vipLevel: String? = null
    var roleCreateTime: String? = null
    var roleLevelUpTime: String? = null

    /**
     * A new Gson writes it, leaving null fields out of the JSON.
     */
    fun toJson(): String = Gson().toJson(this)
}
