/*
 * Decides whether a banner or native ad for a cache position needs loading, through one lazily
 * created shared instance. It builds a MyBannerAd describing the request and hands it to a
 * BannerAdLoader when AdsMemoryCache reports nothing for that position; otherwise it only clears
 * the cached ad once that ad has been shown.
 */
package com.fenledex.vpn.adsmanager

import com.fenledex.vpn.dao.MyBannerAd
import com.fenledex.vpn.data.AdsCacheData.AdCachePosition
import com.fenledex.vpn.data.AdsCacheData.AdSource
import com.fenledex.vpn.data.AdsCacheData.AdType
import com.fenledex.vpn.data.AdsMemoryCache

class BannerAdLoadManager {
    fun loadAd(adId: String, adCachePosition: AdCachePosition, adType: AdType, closeButtonStatus: Int, adButtonStatus: Int) {
        val myBannerAd = MyBannerAd()
        val value = AdsMemoryCache.get(adCachePosition)
        val wasExist = AdsMemoryCache.wasExist(adCachePosition)
        myBannerAd.adId = adId
        myBannerAd.adType = adType
        myBannerAd.adSource = AdSource.ADMOB
        myBannerAd.closeButtonStatus = closeButtonStatus
        myBannerAd.adButtonStatus = adButtonStatus
        myBannerAd.adCachePosition = adCachePosition
        // When an entry is already cached, no new request starts; if that ad is shown, this call
        // removes it without asking for a replacement.
        if (!wasExist) {
            //没有广告
            val bannerAdLoader = BannerAdLoader(myBannerAd, adId)
            bannerAdLoader.loadAd()
            myBannerAd.bannerAdLoader = bannerAdLoader
        } else {
            value.myBannerAd?.let {
                if (it.isShowed) AdsMemoryCache.remove(adCachePosition)
            }
        }
    }

    companion object {
        @Volatile
        private var instance: BannerAdLoadManager? = null
        fun getInstance(): BannerAdLoadManager {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check inside the lock stops two threads that both saw null from each
            // creating one.
            return instance ?: synchronized(this) {
                instance ?: BannerAdLoadManager().also { instance = it }
            }
        }
    }
}
