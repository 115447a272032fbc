package com.belnotra.sysdk.http.gson

import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.lang.reflect.Type

/**
 * Reads every reply body with Gson into the method's BaseResp type. A body that is not JSON of
 * that shape becomes a JsonParseException, so it is reported as a data error.
 */
class BaseConverterFactory private constructor(private val gson: Gson) : Converter.Factory() {

    private val delegate = GsonConverterFactory.create(gson)

    override fun responseBodyConverter(type: Type, annotations: Array<Annotation>, retrofit: Retrofit): Converter<ResponseBody, *> {
        val adapter = gson.getAdapter(TypeToken.get(type))
        return Converter<ResponseBody, Any?> { body ->
            body.use {
                try {
                    adapter.fromJson(it.charStream())
                } catch (e: JsonParseException) {
                    throw e
                } catch (e: Exception) {
                    throw JsonIOException(e)
                }
            }
        }
    }

    override fun requestBodyConverter(type: Type, parameterAnnotations: Array<Annotation>, methodAnnotations: Array<Annotation>, retrofit: Retrofit): Converter<*, RequestBody>? {
        return delegate.requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit)
    }

    companion object {
        @JvmStatic
        fun create(): BaseConverterFactory = BaseConverterFactory(Gson())
    }
}
