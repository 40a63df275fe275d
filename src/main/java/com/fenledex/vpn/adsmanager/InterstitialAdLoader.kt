/*
 * Loads one AdMob interstitial for a MyInterstitialAd and mirrors each stage into AdsMemoryCache
 * and AdsStatus. loadAd stamps the ad with the shared position and stores it as loading. A
 * successful load stores the finished ad, reports LOADED and attaches a full-screen callback that
 * reports SHOWED and CLOSE and records show statistics; a failed load removes the entry and
 * reports FAILED. The position is one companion value shared by every loader and read again in
 * each callback.
 */
package com.fenledex.vpn.adsmanager

import com.fenledex.vpn.App
import com.fenledex.vpn.adapter.AdsStatus
import com.fenledex.vpn.api.AdLoadListener.State
import com.fenledex.vpn.dao.MyInterstitialAd
import com.fenledex.vpn.data.AdsCacheData.AdSource
import com.fenledex.vpn.data.AdsCacheData.AdType
import com.fenledex.vpn.data.AdsCacheData.Position
import com.fenledex.vpn.data.AdsMemoryCache
import com.fenledex.vpn.utils.LogUtils
import com.fenledex.vpn.utils.Utils
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import java.util.Date

class InterstitialAdLoader(private val mMyInterstitialAd: MyInterstitialAd, private val adId: String) {

    fun loadAd() {
        mMyInterstitialAd.loading = true
        // adPosition is copied from the shared position at request time, whereas the status
        // callbacks below read position when they fire, so a setPosition call in between makes the
        // two differ.
        mMyInterstitialAd.adPosition = position
        LogUtils.i(LOGTAG, "请求广告开始")
        val value = AdsMemoryCache.generateValue(mMyInterstitialAd, Date().time)
        // The entry exists from the start of the request, flagged as loading, and is replaced on
        // success or removed on failure.
        AdsMemoryCache.put(mMyInterstitialAd.adCachePosition, value)
        val adSource = mMyInterstitialAd.adSource
        if (adSource == AdSource.ADMOB) {
            val request = AdRequest.Builder().build()
            InterstitialAd.load(
                App.applicationContext,
                adId,
                request,
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        super.onAdLoaded(interstitialAd)
                        LogUtils.i(LOGTAG, "广告加载--" + mMyInterstitialAd.adPosition)
                        mMyInterstitialAd.loading = false
                        mMyInterstitialAd.finish = true
                        mMyInterstitialAd.adMobInterstitialAd = interstitialAd
                        val value = AdsMemoryCache.generateValue(mMyInterstitialAd, Date().time)
                        AdsMemoryCache.put(mMyInterstitialAd.adCachePosition, value)
                        AdsStatus.updateState(
                            State.LOADED,
                            position,
                            mMyInterstitialAd.adCachePosition,
                            AdType.INTERSTITIALAD
                        )
                        // The full-screen callback is set only after the ad is cached and LOADED
                        // is reported, so show and dismiss events exist only for loaded ads.
                        interstitialAd.fullScreenContentCallback =
                            object : FullScreenContentCallback() {
                                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                    super.onAdFailedToShowFullScreenContent(adError)
                                }

                                override fun onAdShowedFullScreenContent() {
                                    super.onAdShowedFullScreenContent()
                                    LogUtils.i(LOGTAG, "广告展示")
                                    // Removing the entry as the ad appears means the cache
                                    // position no longer holds a displayed ad; isShowed is also
                                    // set on this object for anything that still holds it.
                                    AdsMemoryCache.remove(mMyInterstitialAd.adCachePosition)
                                    mMyInterstitialAd.isShowed = true
                                    AdsStatus.updateState(
                                        State.SHOWED,
                                        position,
                                        mMyInterstitialAd.adCachePosition,
                                        AdType.INTERSTITIALAD
                                    )
                                    //记录数据
                                    Utils.updateAdShowConfigShow(position, 1)
                                    // Show statistics here go to the shared position, not to
                                    // mMyInterstitialAd.adPosition as the banner loader's counts
                                    // do.
                                    Utils.updateAdShowConfigTime(position)
                                }

                                // Dismissal reports CLOSE only; the cache entry was already
                                // removed when the ad was shown.
                                override fun onAdDismissedFullScreenContent() {
                                    super.onAdDismissedFullScreenContent()
                                    AdsStatus.updateState(
                                        State.CLOSE,
                                        position,
                                        mMyInterstitialAd.adCachePosition,
                                        AdType.INTERSTITIALAD
                                    )
                                }

                                override fun onAdImpression() {
                                    super.onAdImpression()
                                }
                            }
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        super.onAdFailedToLoad(loadAdError)
                        LogUtils.i(
                            LOGTAG,
                            "广告错误--" + mMyInterstitialAd.adPosition + "---" + loadAdError.message
                        )
                        // A failed load leaves the cache position empty and reports FAILED under
                        // the interstitial type.
                        AdsMemoryCache.remove(mMyInterstitialAd.adCachePosition)
                        AdsStatus.updateState(
                            State.FAILED,
                            position,
                            mMyInterstitialAd.adCachePosition,
                            AdType.INTERSTITIALAD
                        )
                    }
                }
            )
        } else {
            // Non-ADMOB sources make no request: the ad is marked finished and shown at once, and
            // the entry stored above stays in the cache.
            mMyInterstitialAd.loading = false
            mMyInterstitialAd.finish = true
            mMyInterstitialAd.isShowed = true
        }
    }

    fun setPosition(positions: Position) {
        // Sets the companion value, which every interstitial loader shares.
        position = positions
    }

    companion object {
        val LOGTAG = "ADS_I"
        /**
         * Stays Position.NULL until setPosition is called on any loader.
         */
        var position: Position = Position.NULL
    }

}
