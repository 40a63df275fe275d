package com.fenledex.vpn.utils

object GlobalContent {
    /** clientInfo's status when the node has no room for another connection. */
    const val SERVER_BUSY = "201"

    enum class ConnectStatus {
        CONNECTING,
        CONNECTED,
        DISCONNECTED
    }
}
