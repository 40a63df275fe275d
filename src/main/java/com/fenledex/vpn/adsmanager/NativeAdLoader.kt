package com.fenledex.vpn.adsmanager

import com.fenledex.vpn.App
import com.fenledex.vpn.adapter.AdsStatus
import com.fenledex.vpn.api.AdLoadListener.State
import com.fenledex.vpn.dao.MyNativeAd
import com.fenledex.vpn.data.AdsCacheData.Position
import com.fenledex.vpn.data.AdsMemoryCache
import com.fenledex.vpn.utils.LogUtils
import com.fenledex.vpn.utils.Utils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError

import java.util.Date

//原生广告加载器
class NativeAdLoader(private val myNativeAd: MyNativeAd, private val adId: String) {
    /**
     * The position this ad's states and counts go to. It belongs to this ad, unlike the shared
     * position of the other loaders, so a screen showing the ad can set its own.
     */
    var position: Position = Position.NULL

    /**
     * adCachePosition and adType of myNativeAd must be set before this call. As in the other
     * loaders, a placeholder with loading = true takes the slot until the load ends.
     */
    fun loadAd() {
        myNativeAd.loading = true
        LogUtils.i(LOGTAG, "load start--$position")
        AdsMemoryCache.put(myNativeAd.adCachePosition, AdsMemoryCache.generateValue(myNativeAd, Date().time))
        AdLoader.Builder(App.applicationContext, adId).withAdListener(object : AdListener() {
            override fun onAdClicked() {
                super.onAdClicked()
                Utils.updateAdShowConfigClick(position, 1)
                AdsStatus.updateState(State.CLICK, position, myNativeAd.adCachePosition, myNativeAd.adType)
            }

            override fun onAdImpression() {
                super.onAdImpression()
                myNativeAd.isShowed = true
                Utils.updateAdShowConfigShow(position, 1)
                Utils.updateAdShowConfigTime(position)
                AdsStatus.updateState(State.SHOWED, position, myNativeAd.adCachePosition, myNativeAd.adType)
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                LogUtils.i(LOGTAG, "Failed----" + adError.message)
                // Removing the entry lets the next load request retry this slot.
                AdsMemoryCache.remove(myNativeAd.adCachePosition)
                AdsStatus.updateState(State.FAILED, position, myNativeAd.adCachePosition, myNativeAd.adType)
            }
        }).forNativeAd { nativeAd ->
            myNativeAd.loading = false
            myNativeAd.finish = true
            myNativeAd.adMobNativeAd = nativeAd
            AdsMemoryCache.put(myNativeAd.adCachePosition, AdsMemoryCache.generateValue(myNativeAd, Date().time))
            AdsStatus.updateState(State.LOADED, position, myNativeAd.adCachePosition, myNativeAd.adType)
        }.build().loadAd(AdRequest.Builder().build())
    }

    companion object {
        val LOGTAG = "ADS_N"
    }
}
