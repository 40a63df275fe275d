package com.fenledex.vpn.utils

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The app's one pool for background work (requests, list loading, speed tests). */
class LocalThreadPools private constructor() {

    private val pool: ExecutorService = Executors.newCachedThreadPool()

    fun execute(runnable: Runnable) {
        pool.execute(runnable)
    }

    companion object {
        private val instance = LocalThreadPools()

        @JvmStatic
        fun getInstance(context: Context): LocalThreadPools = instance
    }
}
