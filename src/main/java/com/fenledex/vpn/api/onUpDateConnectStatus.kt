package com.fenledex.vpn.api

/**
 * Called once a connection status report to the server has ended, on success or error alike.
 */
interface onUpDateConnectStatus {
    fun upDateFinish()
}
