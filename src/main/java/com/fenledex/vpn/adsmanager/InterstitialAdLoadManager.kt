/*
 * Decides whether an interstitial ad for a cache position needs loading, through one lazily
 * created shared instance. It builds a MyInterstitialAd for the request and passes it to an
 * InterstitialAdLoader when AdsMemoryCache reports nothing for that position.
 */
package com.fenledex.vpn.adsmanager

import com.fenledex.vpn.dao.MyInterstitialAd
import com.fenledex.vpn.data.AdsCacheData.AdCachePosition
import com.fenledex.vpn.data.AdsCacheData.AdSource
import com.fenledex.vpn.data.AdsCacheData.AdType
import com.fenledex.vpn.data.AdsMemoryCache

class InterstitialAdLoadManager {
    fun loadAd(adId: String, adCachePosition: AdCachePosition, adType: AdType) {
        val myInterstitialAd = MyInterstitialAd()
        val value = AdsMemoryCache.get(adCachePosition)
        val wasExist = AdsMemoryCache.wasExist(adCachePosition)
        myInterstitialAd.adType = adType
        myInterstitialAd.adSource = AdSource.ADMOB
        myInterstitialAd.adCachePosition = adCachePosition
        myInterstitialAd.adId = adId
        // The loader is attached to the ad only after loadAd returns; the request itself completes
        // later through its callbacks.
        if (!wasExist) {
            //没有广告
            val interstitialAdLoader = InterstitialAdLoader(myInterstitialAd, adId)
            interstitialAdLoader.loadAd()
            myInterstitialAd.interstitialAdLoader = interstitialAdLoader
        } else {
            //如果广告已展示就移除
            value?.mMyInterstitialAd?.let {
                if (it.isShowed) AdsMemoryCache.remove(adCachePosition)
            }
        }
    }

    companion object {
        @Volatile
        private var instance: InterstitialAdLoadManager? = null

        fun getInstance(): InterstitialAdLoadManager {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating an instance.
            return instance ?: synchronized(this) {
                instance ?: InterstitialAdLoadManager().also { instance = it }
            }
        }
    }

}
