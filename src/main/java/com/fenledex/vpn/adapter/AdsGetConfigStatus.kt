package com.fenledex.vpn.adapter

import android.os.Handler
import android.os.Looper
import com.fenledex.vpn.api.AdsConfigListener
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The ad config state registry: every update reaches each listener registered at delivery time,
 * on the main thread.
 */
object AdsGetConfigStatus {
    private val listeners = CopyOnWriteArrayList<AdsConfigListener>()

    @JvmStatic
    fun addStateListener(listener: AdsConfigListener) {
        listeners.addIfAbsent(listener)
    }

    @JvmStatic
    fun removeStateListener(listener: AdsConfigListener) {
        listeners.remove(listener)
    }

    @JvmStatic
    fun updateState(state: AdsConfigListener.State) {
        Handler(Looper.getMainLooper()).post {
            listeners.forEach { it.onStateChange(state) }
        }
    }
}
