package com.fenledex.vpn.api

/**
 * Result of the config file request for a connection: the protocol the server chose and the
 * decoded config text on SUCCESS, nulls with the error status otherwise.
 */
interface onDecodeFileFinish {
    fun onFinish(type: Int?, file: String?, status: STATUS)

    enum class STATUS {
        SUCCESS, LINKERROR, BUSYERROR, JSONERROR, FILENULLERROR
    }
}
