package com.belnotra.sysdk.http.gson

import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.reflect.TypeToken
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

/**
 * Reads every reply body with Gson into the method's BaseResp type. A body that is not JSON of
 * that shape becomes a JsonParseException, so it is reported as a data error.
 */
class BaseConverterFactory private constructor(private val gson: Gson) : Converter.Factory() {

    override fun responseBodyConverter(type: Type, annotations: Array<Annotation>, retrofit: Retrofit): Converter<ResponseBody, *> {
        // The adapter is looked up once per reply type, not once per reply.
        val adapter = gson.getAdapter(TypeToken.get(type))
        return Converter<ResponseBody, Any?> { body ->
            body.use {
                try {
                    adapter.fromJson(it.charStream())
                } catch (e: Exception) {
                    // JsonIOException extends JsonParseException, so any failure while reading the
                    // body counts as a data error.
                    throw JsonIOException(e)
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun create(): BaseConverterFactory = BaseConverterFactory(Gson())
    }
}
