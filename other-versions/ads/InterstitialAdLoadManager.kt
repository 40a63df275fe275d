/*
 * Starts an interstitial load for a cache slot only when AdsMemoryCache has no entry there. It
 * wraps the ad type, source, slot and ad id in a new MyInterstitialAd and attaches the loader
 * after loading begins. If an entry already exists, nothing is loaded. An entry already marked
 * shown is removed, so the next call for that slot starts a fresh load.
 */
package com.fenledex.vpn.ads

import android.app.Activity
import com.fenledex.vpn.dao.MyInterstitialAd
import com.fenledex.vpn.data.AdsCacheData
import com.fenledex.vpn.data.AdsMemoryCache

class InterstitialAdLoadManager{

    companion object{
        @Volatile
        private var instance: InterstitialAdLoadManager ?= null

        fun getInstance(): InterstitialAdLoadManager {
            return instance ?: synchronized(this) {
                instance?: InterstitialAdLoadManager().also { instance = it }
            }
        }
    }

    fun loadAd(
        activity: Activity,
        adId: String,
        adCachePosition: AdsCacheData.AdCachePosition,
        adType: AdsCacheData.AdType,
        adSource: AdsCacheData.AdSource
    ) {
        val mMyInterstitialAd = MyInterstitialAd()
        val value = AdsMemoryCache.get(adCachePosition)
        val adExist = AdsMemoryCache.wasExist(adCachePosition)

        mMyInterstitialAd.adType = adType
        mMyInterstitialAd.adSource = adSource
        mMyInterstitialAd.adCachePosition = adCachePosition
        mMyInterstitialAd.adId = adId

        if(!adExist){
            val mInterstitialAdLoader =
                InterstitialAdLoader(activity, mMyInterstitialAd)
            mInterstitialAdLoader.loadAd()
            mMyInterstitialAd.interstitialAdLoader = mInterstitialAdLoader
        }else{
            // An existing entry that has not been shown is kept unchanged, and the newly built
            // descriptor is discarded.
            val adShowed = value?.mMyInterstitialAd?.isShowed ?: false
            if (adShowed) AdsMemoryCache.remove(adCachePosition)
        }

    }

}
