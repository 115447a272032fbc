package com.belnotra.sysdk.http.gson.app

import com.belnotra.sysdk.http.gson.BaseConverterFactory

/**
 * The companion app's server answers in the same BaseResp shape.
 */
object AppConverterFactory {
    @JvmStatic
    fun create(): BaseConverterFactory = BaseConverterFactory.create()
}
