package com.belnotra.sysdk.http

/**
 * The companion app's server; no call of it is made yet.
 */
interface AppApiService
