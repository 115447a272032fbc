package com.belnotra.sysdk.ext

import com.belnotra.sysdk.entity.BaseResp
import com.belnotra.sysdk.http.exception.ApiException
import com.belnotra.sysdk.http.exception.CodeErrorException
import com.belnotra.sysdk.http.exception.ThrowableHandler
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * Runs the call. success gets a reply with the success code; a failed call, an HTTP error, an
 * empty body or another code reaches error; complete runs after either.
 */
fun <T> Call<BaseResp<T>>.asyncCall(
    success: (BaseResp<T>) -> Unit,
    error: (ApiException) -> Unit,
    complete: () -> Unit
) {
    // enqueue runs the call off the caller's thread. On Android, Retrofit delivers these callbacks
    // on the main thread.
    enqueue(object : Callback<BaseResp<T>> {
        override fun onResponse(call: Call<BaseResp<T>>, response: Response<BaseResp<T>>) {
            val body = response.body()
            when {
                // The HTTP status is checked first, so a non-2xx reply goes to error even if its
                // body would parse.
                !response.isSuccessful -> error(ThrowableHandler.handleThrowable(HttpException(response)))
                // A 2xx reply with no body is reported as code -1.
                body == null -> error(ThrowableHandler.handleThrowable(CodeErrorException(-1, "数据异常，请稍候再试！")))
                body.isSuccess() -> success(body)
                else -> error(ThrowableHandler.handleThrowable(CodeErrorException(body.code, body.msg)))
            }
            // complete runs after success or error on every branch.
            complete()
        }

        override fun onFailure(call: Call<BaseResp<T>>, t: Throwable) {
            // a call cancelled when its dialog closed reports no error; complete still runs
            if (!call.isCanceled) {
                error(ThrowableHandler.handleThrowable(t))
            }
            complete()
        }
    })
}
