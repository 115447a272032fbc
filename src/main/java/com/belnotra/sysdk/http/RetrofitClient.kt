package com.belnotra.sysdk.http

import android.os.Handler
import android.os.Looper
import com.belnotra.sysdk.common.Config
import com.belnotra.sysdk.http.gson.BaseConverterFactory
import com.belnotra.sysdk.http.interceptor.ParamInterceptor
import com.belnotra.sysdk.http.log.Level
import com.belnotra.sysdk.http.log.LoggingInterceptor
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.internal.platform.Platform
import retrofit2.Retrofit

/**
 * Process-wide Retrofit holder; the client and service are built once, on first use, and shared by
 * every caller.
 */
object RetrofitClient {

    private const val DEFAULT_TIMEOUT = 15L

    private const val TAG = "Retrofit"

    /**
     * Config.DEBUG is read once, when this object is first initialised, so changing it later does
     * not switch hosts. The system property belnotra.server, when set, names the server instead.
     */
    private val BASE_URL = System.getProperty("belnotra.server") ?: if (Config.DEBUG) "https://sdk-debug.example/" else "https://sdk.example/"

    internal val retrofit: Retrofit by lazy { initRetrofit() }

    val api: ApiService by lazy {
        retrofit.create(ApiService::class.java)
    }

    @JvmName("apiService")
    fun getApi(): ApiService = api

    private fun initRetrofit(): Retrofit {
        /* 日志拦截器 */
        val loggingInterceptor = LoggingInterceptor.Builder()
            .loggable(Config.LOG_ENABLE)
            .setLevel(Level.BODY)
            .log(Platform.INFO)
            .request(TAG)
            .response(TAG)
            .build()

        // Interceptors run in the order added, so the logger sees each request before
        // ParamInterceptor modifies it.
        val client = OkHttpClient.Builder()
            .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
            .addInterceptor(loggingInterceptor)
            .addInterceptor(ParamInterceptor())
            .build()

        // BASE_URL must end with a slash, or Retrofit's baseUrl rejects it.
        return Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            // replies reach the callbacks on the main thread, where they touch the views
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .addConverterFactory(BaseConverterFactory.create())
            .build()
    }

}
