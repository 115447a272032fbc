/*
 * Logs each OkHttp request and reply at the builder's level: the method and URL (or the reply code
 * and URL), headers above BASIC, and bodies at BODY. Each side is one android.util.Log entry under
 * its own tag and priority. When logging is off or the level is NONE, the request passes straight
 * through.
 */
package com.belnotra.sysdk.http.log

import android.util.Log
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer

/**
 * Logs each request and its reply through android.util.Log when loggable.
 */
class LoggingInterceptor private constructor(private val builder: Builder) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Logging is off by default, since the builder starts with isLoggable false, so
        // loggable(true) must be called for anything to print.
        if (!builder.isLoggable || builder.level == Level.NONE) {
            return chain.proceed(request)
        }
        val requestLog = StringBuilder("${request.method()} ${request.url()}")
        if (builder.level != Level.BASIC) {
            requestLog.append("\n").append(request.headers())
        }
        val requestBody = request.body()
        if (builder.level == Level.BODY && requestBody != null) {
            // The request body is written into a separate buffer for the log and decoded as UTF-8,
            // whatever its content type.
            val buffer = Buffer()
            requestBody.writeTo(buffer)
            requestLog.append("\n").append(buffer.readUtf8())
        }
        Log.println(builder.type, builder.requestTag, requestLog.toString())

        val response = chain.proceed(request)
        val responseLog = StringBuilder("${response.code()} ${request.url()}")
        if (builder.level != Level.BASIC) {
            responseLog.append("\n").append(response.headers())
        }
        var body = response.body()
        if (builder.level == Level.BODY && body != null) {
            val contentType: MediaType? = body.contentType()
            // string() reads the reply body to its end, so that body cannot be handed on. A new
            // body with the same content type and text replaces it in the returned reply, and the
            // whole body is held in memory meanwhile.
            val text = body.string()
            responseLog.append("\n").append(text)
            body = ResponseBody.create(contentType, text)
            Log.println(builder.type, builder.responseTag, responseLog.toString())
            return response.newBuilder().body(body).build()
        }
        Log.println(builder.type, builder.responseTag, responseLog.toString())
        return response
    }

    class Builder {
        internal var isLoggable = false
        internal var level = Level.BASIC
        internal var type = Log.INFO
        internal var requestTag = "Request"
        internal var responseTag = "Response"

        fun loggable(loggable: Boolean): Builder {
            isLoggable = loggable
            return this
        }

        fun setLevel(level: Level): Builder {
            this.level = level
            return this
        }

        /**
         * The android.util.Log priority, e.g. 4 for INFO.
         */
        fun log(type: Int): Builder {
            this.type = type
            return this
        }

        fun request(tag: String): Builder {
            requestTag = tag
            return this
        }

        fun response(tag: String): Builder {
            responseTag = tag
            return this
        }

        fun build(): LoggingInterceptor = LoggingInterceptor(this)
    }
}
