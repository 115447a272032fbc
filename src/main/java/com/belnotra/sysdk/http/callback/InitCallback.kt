/*
 * Tells the caller whether init succeeded, or the failure message.
 */
package com.belnotra.sysdk.http.callback

interface InitCallback {
    fun onSuccess()

    fun onFailed(message: String)
}
