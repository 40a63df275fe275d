package com.fenledex.vpn.utils

object AppAPI {
    /** Base address of the app's server, with a trailing slash; set by -Dfenledex.api or by tests. */
    @JvmField
    var API: String = System.getProperty("fenledex.api", "http://127.0.0.1:8089/")
}
