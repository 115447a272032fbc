/*
 * The game's order for one product.
 */
package com.belnotra.sysdk.entity

import com.google.gson.Gson
import java.io.Serializable

/**
 * toJson writes the object with a new Gson, which leaves null fields out of the JSON by default.
 */
class PayParams : Serializable {
    var origPrice: Float = 0f
    var productID: String? = null
    var productNAME: String? = null
    var roleID: String? = null
    var roleNAME: String? = null
    var serverID: String? = null
    var serverNAME: String? = null
    var extension: String? = null

    fun toJson(): String = Gson().toJson(this)
}
