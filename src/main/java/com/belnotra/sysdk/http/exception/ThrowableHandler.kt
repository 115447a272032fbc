/*
 * Turns any error from a network call into an ApiException that holds a message fit to show the
 * user. Only a CodeErrorException passes on its own code and message; every other error gets fixed
 * text picked by its type. The class name and message of the source error are always kept in
 * originalErrMsg.
 */
package com.belnotra.sysdk.http.exception

import android.os.NetworkOnMainThreadException
import android.util.MalformedJsonException

import com.google.gson.JsonParseException
import com.belnotra.sysdk.utils.Logger

import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.ParseException

import org.json.JSONException

import retrofit2.HttpException

/**
 * Describe:统一处理常见的网络异常信息
 */
object ThrowableHandler {

    fun handleThrowable(e: Throwable): ApiException {

        val ex = ApiException()

        Logger.i("BelnoTraGame", "processException:" + e.javaClass.name + ":msg:" + e.message)
        // Branch order matters: each error lands in the first branch that matches, so a
        // ConnectException (a SocketException) gets the network text, not the timeout text.
        if (e is HttpException) {             //HTTP错误
            ex.msg = "服务器似乎开小差,请稍后再试"
        } else if (e is NetworkOnMainThreadException || e is ConnectException || e is UnknownHostException) {  //网络问题
            ex.msg = "当前的网络不给力，请检查网络连接！"
        } else if (e is CodeErrorException) { //服务器返回的错误信息
            ex.msg = e.msg
            // Only this branch sets code, so every other branch keeps whatever default
            // ApiException gives it.
            ex.code = e.code
        } else if (e is JsonParseException
                || e is JSONException
                || e is ParseException || e is MalformedJsonException) {

            ex.msg = "数据异常，请稍候再试！"
        } else if (e is SocketTimeoutException) {
            ex.msg = "网络连接超时,请稍候再试！"
        } else if (e is SocketException) {
            // This catches any remaining SocketException, one that is neither a timeout nor a
            // failed connect, and it gets the same timeout text.
            ex.msg = "网络连接超时,请稍候再试！"
        } else {
            //不明错误
            ex.msg = "未知错误,请稍候再试！"
        }

        // The simple class name and the message, for example "SocketTimeoutException:timeout"; a
        // null message shows as "null".
        ex.originalErrMsg = "${e.javaClass.simpleName}:${e.message}"
        return ex
    }
}
