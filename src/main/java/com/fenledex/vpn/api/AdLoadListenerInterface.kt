/*
 * Callback contract that reports an ad's new state along with its cache position, ad type and
 * source.
 */
package com.fenledex.vpn.api

import com.fenledex.vpn.data.AdsCacheData

interface AdLoadListenerInterface {
    fun onStateChange(
        state: State,
        adCachePosition: AdsCacheData.AdCachePosition,
        type: AdsCacheData.AdType,
        adSource: AdsCacheData.AdSource
    )

    enum class State {
        CLOSE, FAILED, LOADED, SHOWED, NONE
    }
}
