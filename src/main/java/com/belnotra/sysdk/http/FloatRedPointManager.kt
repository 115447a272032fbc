/*
 * Asks the server for red-point data and hands a non-null payload to the caller's NewInfoCallback.
 * The request is signed with an MD5 of the app id, channel and user id, followed by the client
 * key.
 */
package com.belnotra.sysdk.http

import com.belnotra.sysdk.common.java.SdkConstants
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.entity.BaseResp
import com.belnotra.sysdk.entity.RedPointNewEntity
import com.belnotra.sysdk.utils.MD5Util
import kotlin.jvm.JvmStatic
import retrofit2.Call
import retrofit2.Response

object FloatRedPointManager {

    @JvmStatic
    fun getNewInfo(callback: NewInfoCallback) {
        val sb = StringBuilder("appid=")
        sb.append(SdkConstants.APP_ID)
            .append("&channel=")
            .append(SdkConstants.getChannelId())
            .append("&uid=")
        val userInfo = UserHelper.getUserInfo()
        sb.append(userInfo?.uid)
        // The key follows the uid with no separator, e.g. appid=7&channel=2&uid=42 and then the
        // key, before the whole string is hashed.
        sb.append(SdkConstants.CLIENT_KEY)
        val sign = MD5Util.getMD5(sb.toString())
        RetrofitClient.api.getNewRedPoint(sign)
            .enqueue(object : retrofit2.Callback<BaseResp<RedPointNewEntity>> {
                override fun onResponse(
                    call: Call<BaseResp<RedPointNewEntity>>,
                    response: Response<BaseResp<RedPointNewEntity>>
                ) {
                    val data = response.body()
                    // Only a body whose data field is non-null reaches the callback; a missing
                    // body or null data leaves the callback uncalled.
                    if (data != null) {
                        data.data?.let { callback.getNewInfo(it) }
                    }
                }

                override fun onFailure(
                    call: Call<BaseResp<RedPointNewEntity>>,
                    t: Throwable
                ) {
                }

            })
    }

    interface Callback {
        fun getNewActivityId(lastActivityId: String)
    }

    interface NewInfoCallback {
        fun getNewInfo(entity: RedPointNewEntity)
    }
}
