/*
 * Collects Retrofit calls so clear() can cancel the ones already executed and not yet cancelled,
 * then forget them all.
 */
package com.belnotra.sysdk.http

import retrofit2.Call

class CallStores {
    private val mCalls = ArrayList<Call<*>>()

    fun add(call: Call<*>): Boolean {
        return mCalls.add(call)
    }

    fun clear() {
        for (call in mCalls) {
            if (!call.isCanceled && call.isExecuted) {
                call.cancel()
            }
        }
        mCalls.clear()
    }
}
