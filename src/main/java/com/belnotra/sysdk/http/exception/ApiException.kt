package com.belnotra.sysdk.http.exception

/**
 * A failed call as the UI shows it: the text for the player, the server's code when the server
 * refused the call, and the original error for the log.
 */
class ApiException {
    /**
     * Stays -1 unless a server code is set.
     */
    var code: Int = -1
    var msg: String = ""
    var originalErrMsg: String = ""
}
