package com.belnotra.sysdk.entity

import com.google.gson.Gson
import org.json.JSONObject

/**
 * The shape of every server reply: a code, a message and the data of the call.
 */
class BaseResp<T>(
    val code: Int = 0,
    val msg: String = "",
    val data: T? = null,
    val callbackmsg: String? = null
) {
    /**
     * Only code 1 is success. LOGIN_NOTICE (2) and every other code count as failures.
     */
    fun isSuccess(): Boolean = code == SUCCESS

    /**
     * The data as a JSON object, or null when it is not one.
     */
    fun checkedData(): JSONObject? {
        val value = data ?: return null
        return try {
            // Round-trips through Gson so an object or map becomes a JSONObject. A list, number or
            // string throws here and gives null.
            JSONObject(Gson().toJson(value))
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        const val SUCCESS = 1

        /**
         * A login the server refuses with a notice to show; msg holds the notice.
         */
        const val LOGIN_NOTICE = 2
    }
}
