package com.belnotra.sysdk.http.exception

/**
 * The server answered with a code other than success.
 */
class CodeErrorException(val code: Int, val msg: String) : Exception(msg)
