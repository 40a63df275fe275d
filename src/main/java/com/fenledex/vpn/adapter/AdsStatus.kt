/*
 * Relays ad load states to listeners. updateState posts one task to the main looper, and that task
 * walks the listener list as it stands when it runs, so callers may be on any thread.
 */
package com.fenledex.vpn.adapter

import android.os.Handler
import android.os.Looper
import com.fenledex.vpn.api.AdLoadListener
import com.fenledex.vpn.data.AdsCacheData
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The ad load state registry: every update reaches each listener registered at delivery time, on
 * the main thread.
 */
object AdsStatus {
    private val listeners = CopyOnWriteArrayList<AdLoadListener>()

    @JvmStatic
    fun addStateListener(listener: AdLoadListener) {
        // addIfAbsent keeps a listener that registers twice from being called twice per update.
        listeners.addIfAbsent(listener)
    }

    @JvmStatic
    fun removeStateListener(listener: AdLoadListener) {
        listeners.remove(listener)
    }

    @JvmStatic
    fun updateState(
        state: AdLoadListener.State,
        position: AdsCacheData.Position,
        adCachePosition: AdsCacheData.AdCachePosition,
        type: AdsCacheData.AdType
    ) {
        Handler(Looper.getMainLooper()).post {
            listeners.forEach { it.onStateChange(state, position, adCachePosition, type) }
        }
    }
}
