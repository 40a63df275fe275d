package com.fenledex.vpn.api

import com.fenledex.vpn.data.AdsCacheData

/**
 * Receives the ad load states that AdsStatus delivers, with the position, cache slot and ad type
 * they apply to.
 */
interface AdLoadListener {
    fun onStateChange(
        state: State,
        position: AdsCacheData.Position,
        adCachePosition: AdsCacheData.AdCachePosition,
        type: AdsCacheData.AdType
    )

    enum class State {
        LOADED, SHOWED, FAILED, CLOSE, NONE, CLICK
    }
}
