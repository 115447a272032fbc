package com.belnotra.sysdk.http.log

/**
 * Each level logs everything the one before it logs, plus more.
 */
enum class Level {
    /** nothing */
    NONE,
    /** the url and method */
    BASIC,
    /** the url, method and headers */
    HEADERS,
    /** everything, bodies included */
    BODY
}
