package com.fenledex.vpn.api

/**
 * Result of the API token request: the token, or null when the request failed.
 */
interface TKInfoListenerInterface {
    fun getTKInfo(tkInfo: String?)
}
