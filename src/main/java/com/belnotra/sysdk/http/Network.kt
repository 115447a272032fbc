/*
 * Wraps enqueued API calls with a shared loading dialog, error toasts and caller-set handlers.
 * request runs a builder block on a fresh Execute, where the caller sets flags and handlers and
 * calls one of Execute's request methods. Both of those paths show the single dialog held by
 * Network and dismiss it from their completion handlers.
 */
package com.belnotra.sysdk.http

import android.app.Activity
import android.content.Context
import com.belnotra.sysdk.entity.BaseResp
import com.belnotra.sysdk.ext.asyncCall
import com.belnotra.sysdk.http.exception.ApiException
import com.belnotra.sysdk.http.exception.ThrowableHandler
import com.belnotra.sysdk.utils.ToastUtils
import com.belnotra.sysdk.widget.LoadingDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object Network {
    /**
     * One dialog shared by all requests; with overlapping requests the first to finish dismisses
     * and clears it for all, and the next showDialog builds a fresh one.
     */
    private var loadingDialog: LoadingDialog? = null

    fun <T> request(block: Execute<T>.() -> Unit) {
        val execute = Execute<T>()
        block(execute)
    }

    fun <T> showDialog(context: Context, call: Call<T>) {
        if (loadingDialog == null && context is Activity) {
            loadingDialog = LoadingDialog(context)
        }
        // The dialog is only created and shown for an Activity context, whose window it needs.
        if (context is Activity) {
            loadingDialog?.show()
        }
    }

    fun dismissDialog() {
        try {
            loadingDialog?.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Cleared even if dismiss throws, so the next showDialog never reuses this dialog.
            loadingDialog = null
        }
    }

    class Execute<T> {
        /**
         * showDialog is read when request is called; showErrorToast is read when the reply or
         * error arrives.
         */
        var showDialog: Boolean = true
        var showErrorToast: Boolean = true
        private var successBlock: ((data: T) -> Unit)? = null
        private var codeSuccessBlock: (() -> Unit)? = null
        private var errorBlock: ((ApiException) -> Unit)? = null
        private var completeBlock: (() -> Unit)? = null

        fun onComplete(completeBlock: () -> Unit) {
            this.completeBlock = completeBlock
        }

        fun onSuccess(block: (data: T) -> Unit) {
            this.successBlock = block
        }

        fun onCodeSuccess(block: () -> Unit) {
            this.codeSuccessBlock = block
        }

        fun onError(errorBlock: (ApiException) -> Unit) {
            this.errorBlock = errorBlock
        }

        fun request(context: Context, call: Call<BaseResp<T>>) {
            if (showDialog) {
                Network.showDialog(context, call)
            }
            call.asyncCall({ resp ->
                codeSuccessBlock?.invoke()
                resp.data?.let {
                    successBlock?.invoke(it)
                }
            }, { t ->
                if (showErrorToast) {
                    // With showErrorToast on, the toast shows the ApiException message before
                    // errorBlock runs.
                    ToastUtils.showToast(context, t.msg)
                }
                errorBlock?.invoke(t)
            }, {
                dismissDialog()
                completeBlock?.invoke()
            })
        }

        /**
         * The same call for callers that want the whole reply: onSuccess gets it for the success
         * code, onFail gets it for another code, or null when no reply came.
         */
        fun request(context: Context, call: Call<BaseResp<T>>, onSuccess: (BaseResp<T>?) -> Unit, onFail: ((BaseResp<T>?) -> Unit)? = null) {
            if (showDialog) {
                Network.showDialog(context, call)
            }
            call.enqueue(object : Callback<BaseResp<T>> {
                override fun onResponse(call: Call<BaseResp<T>>, response: Response<BaseResp<T>>) {
                    // Dismissed first so the dialog closes even if onSuccess or onFail throws.
                    dismissDialog()
                    val body = response.body()
                    // A null body and a non-success code both take the failure branch; with no
                    // body the toast falls back to a fixed message and onFail gets null.
                    if (body?.isSuccess() == true) {
                        onSuccess(body)
                    } else {
                        if (showErrorToast) {
                            ToastUtils.showToast(context, body?.msg ?: "服务器似乎开小差,请稍后再试")
                        }
                        onFail?.invoke(body)
                    }
                }

                override fun onFailure(call: Call<BaseResp<T>>, t: Throwable) {
                    dismissDialog()
                    if (showErrorToast) {
                        // Transport errors are turned into a readable message by ThrowableHandler
                        // before being shown.
                        ToastUtils.showToast(context, ThrowableHandler.handleThrowable(t).msg)
                    }
                    onFail?.invoke(null)
                }
            })
        }
    }
}
