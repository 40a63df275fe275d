package com.fenledex.vpn.api

/**
 * Receives the ad config states that AdsGetConfigStatus delivers: SUCCESS when the ad list has
 * been fetched, FINISH when its per-position records are written.
 */
interface AdsConfigListener {
    fun onStateChange(state: State)

    enum class State {
        SUCCESS, FINISH
    }
}
