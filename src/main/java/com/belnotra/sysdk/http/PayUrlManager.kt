package com.belnotra.sysdk.http

import android.content.Context
import com.belnotra.sysdk.entity.MapEntity
import com.belnotra.sysdk.http.callback.PayUrlCallback
import kotlin.jvm.JvmStatic

object PayUrlManager {
    @JvmStatic
    fun getPayUrl(context: Context, callback: PayUrlCallback) {
        // Only success is handled; errors still show the default toast, and no other callback is
        // given.
        Network.request<MapEntity> {
            onSuccess {
                callback.onGetPayUrl(it)
            }
            // request is called inside the block, so the handlers must be set before this line.
            request(context, RetrofitClient.api.aMap())
        }
    }
}
