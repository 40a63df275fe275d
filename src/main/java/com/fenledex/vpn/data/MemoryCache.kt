package com.fenledex.vpn.data

import java.util.concurrent.ConcurrentHashMap

/**
 * A key-value cache in memory. Values that implement IRecycleInterface are recycled when removed
 * or cleared, and when replaced by a put if allowUpdate(true) is set. AdsMemoryCache sets false:
 * its loaders put a new value over their placeholder that still holds the same ad.
 */
class MemoryCache<K, V> {
    private val map = ConcurrentHashMap<K, V>()
    @Volatile
    private var recycleOnUpdate = true

    fun allowUpdate(allow: Boolean) {
        recycleOnUpdate = allow
    }

    fun put(key: K, value: V) {
        val old = map.put(key, value)
        if (recycleOnUpdate && old !== value) recycle(old)
    }

    fun get(key: K): V? = map[key]

    fun remove(key: K) = recycle(map.remove(key))

    fun contains(key: K): Boolean = map.containsKey(key)

    fun clear() {
        map.keys.forEach { remove(it) }
    }

    private fun recycle(value: V?) {
        (value as? IRecycleInterface)?.recycle()
    }

    interface IRecycleInterface {
        fun recycle()
    }
}
