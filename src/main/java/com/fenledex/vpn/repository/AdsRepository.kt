package com.fenledex.vpn.repository

import android.content.Context

/**
 * The view models' ads dependency. The ad data itself lives in AdsCacheData and AdsMemoryCache,
 * and admob.AdLoader loads and shows the ads.
 */
class AdsRepository private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var instance: AdsRepository? = null

        fun getInstance(context: Context): AdsRepository {
            return instance ?: synchronized(this) {
                instance ?: AdsRepository(context.applicationContext).also { instance = it }
            }
        }
    }
}
