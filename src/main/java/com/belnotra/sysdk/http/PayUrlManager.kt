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
            // The handlers are read when the reply comes, on the main thread.
            request(context, RetrofitClient.api.aMap())
        }
    }
}
