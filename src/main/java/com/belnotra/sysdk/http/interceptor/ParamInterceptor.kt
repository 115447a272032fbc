/*
 * An OkHttp interceptor that rebuilds the form body of each POST request. It adds fixed app and
 * device fields and then a signature over most of the fields. Requests that are not POST, or whose
 * body is not a FormBody, pass on unchanged.
 */
package com.belnotra.sysdk.http.interceptor

import com.belnotra.sysdk.common.java.SdkConstants
import com.belnotra.sysdk.utils.DeviceConstant
import com.belnotra.sysdk.utils.ParamsUtils

import java.io.IOException

import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.Response

class ParamInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()

        var body: FormBody

        if (request.method() == "POST") {
            if (request.body() is FormBody) {
                body = request.body() as FormBody

                FormBody.Builder().let {
                    var hasSign = false
                    // If the body is empty, 0..-1 is an empty range and the loop does not run.
                    for (i in 0..(body.size() - 1)) {

                        // If the caller already sent a sign field, that one is kept and no new
                        // signature is added.
                        if (body.name(i) == "sign") {
                            hasSign = true
                        }
                        it.add(body.name(i), body.value(i))
                    }


                    it.apply {
                        add("appid", SdkConstants.APP_ID)
                        add("channel", SdkConstants.getChannelId())
                        add("system", SdkConstants.SYSTEM)
                        add("maker", DeviceConstant.MAKER)
                        add("mobile_model", DeviceConstant.MODEL)
                        add("sdk_version_code", SdkConstants.SDK_VERSION_CODE)
                        add("machine_code", DeviceConstant.machine_code)
                        add("system_version", DeviceConstant.SDK_VERSION)
                    }
                    // Keeps insertion order, so the map hands fields to getSign in body order; a
                    // repeated name keeps its first position but takes the last value.
                    var temp = linkedMapOf<String,String>()
                    body = it.build()
                    for (i in 0..(body.size() - 1)) {
                        // These names are left out of the signature even though sdk_version_code
                        // is always sent.
                        if (body.name(i) != "sdk_version" && body.name(i) != "source" && body.name(i) != "sdk_version_code")
                            temp.put(body.name(i), body.value(i))
                    }
                    if (!hasSign) {
                        // The same builder is reused, so the final body holds every field added so
                        // far with sign appended last.
                        body = it.add("sign", ParamsUtils.getSign(temp)).build()
                    }

                }

                // Only the body is swapped; the URL and headers are kept.
                request = request.newBuilder().post(body).build()
            }
        }
        // 传递请求
        return chain.proceed(request)
    }

}
