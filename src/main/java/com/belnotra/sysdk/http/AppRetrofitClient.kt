/*
 * Builds one Retrofit service for the app API on first use and keeps it for the life of the
 * process. Reading api triggers the lazy retrofit, which runs initRetrofit once. That wires an
 * OkHttp client with logging and parameter interceptors to a base URL picked from Config.DEBUG.
 */
package com.belnotra.sysdk.http

import android.util.Log
import com.belnotra.sysdk.common.Config
import com.belnotra.sysdk.http.gson.app.AppConverterFactory
import com.belnotra.sysdk.http.interceptor.ParamInterceptor
import com.belnotra.sysdk.http.log.Level
import com.belnotra.sysdk.http.log.LoggingInterceptor
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit

object AppRetrofitClient {

    private const val DEFAULT_TIMEOUT = 15L
    private const val TAG = "Retrofit"

    /**
     * Read once when the object is first loaded, so changing Config.DEBUG afterwards does not
     * switch hosts.
     */
    private val BASE_URL = if (Config.DEBUG) "https://api.debug.example/" else "https://api.release.example/"

    val api: AppApiService by lazy {
        retrofit.create(AppApiService::class.java)
    }

    private val retrofit: Retrofit by lazy {
        initRetrofit()
    }

    private fun initRetrofit(): Retrofit {
        val logInterceptor = LoggingInterceptor.Builder() //构建者模式
            .loggable(Config.LOG_ENABLE) //是否开启日志打印
            .setLevel(Level.BODY) //打印的等级
            .log(Log.INFO) // 打印类型
            .request(TAG) // request的Tag
            .response(TAG) // Response的Tag
            .build()
        val httpClient = OkHttpClient.Builder()
            .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
            .addInterceptor(logInterceptor)
            .addInterceptor(ParamInterceptor()) // 参数拦截器
            .build()
        return Retrofit.Builder()
            .baseUrl(BASE_URL) // 此处要以/结尾
            .client(httpClient)
            .addConverterFactory(AppConverterFactory.create())
            .build()
    }

}
