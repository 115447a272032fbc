/*
 * Checks the rules every request shares: the common form fields, the MD5 sign, and the text a
 * failure turns into. Before each test the SDK gets the application context, an app id and a
 * client key, which feed the appid field and the end of the signed string. The first test rebuilds
 * the sign from the fields the server received; the second makes each kind of init failure and
 * reads the message that comes back through asyncCall.
 */
package com.belnotra.sysdk

import com.belnotra.server.SdkServer
import com.belnotra.sysdk.common.java.ContextProvider
import com.belnotra.sysdk.common.java.SdkConstants
import com.belnotra.sysdk.ext.asyncCall
import com.belnotra.sysdk.http.RetrofitClient
import com.belnotra.sysdk.http.exception.ApiException
import com.belnotra.sysdk.utils.MD5Util
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** The rules every server call rests on: the common fields and sign, and how failures read. */
class HttpRulesTest : JobTest() {

    /**
     * Runs before each test so that the SDK statics hold the values the expected sign is built
     * from.
     */
    @Before
    fun setUpSdk() {
        ContextProvider.context = RuntimeEnvironment.getApplication()
        SdkConstants.APP_ID = "1001"
        SdkConstants.CLIENT_KEY = "key"
    }

    @Test
    fun formsGetTheCommonFieldsAndASignUnlessTheCallerSigned() {
        RetrofitClient.api.oneKeyRegister("123456").execute()
        val unsigned = server.requests().last().fields
        assertEquals(listOf("1001"), unsigned["appid"])
        assertEquals(listOf("1"), unsigned["system"])
        // Every field except sign and sdk_version_code is taken, with empty values dropped, joined
        // as key=value with & in the order received, and the client key is appended before MD5.
        val signed = unsigned.filter { it.key != "sign" && it.key != "sdk_version_code" && it.value.last().isNotEmpty() }
            .map { "${it.key}=${it.value.last()}" }.joinToString("&")
        assertEquals(MD5Util.md5(signed + "key"), unsigned["sign"]!!.single())

        // A sign given by the caller is sent as the only sign value rather than being replaced.
        RetrofitClient.api.login("player01", "abc123", "caller-sign").execute()
        assertEquals(listOf("caller-sign"), server.requests().last().fields["sign"])
    }

    @Test
    fun failuresReachThePlayerAsTheServersOrTheSdksOwnText() {
        val messages = mapOf(
            SdkServer.INIT_REFUSED to "初始化失败",
            SdkServer.INIT_HTTP_500 to "服务器似乎开小差,请稍后再试",
            SdkServer.INIT_BROKEN to "数据异常，请稍候再试！"
        )
        for ((failure, message) in messages) {
            server.initFailure = failure
            var error: ApiException? = null
            // The error arrives through the callback, and waitFor runs the looper until it has
            // been set.
            RetrofitClient.api.doInit("1", "sign").asyncCall({}, { error = it }, {})
            waitFor("the error of $failure") { error != null }
            assertEquals(message, error!!.msg)
        }
    }
}
