/*
 * Requests one AdMob ad for a MyBannerAd, either a large banner view or a native ad, and keeps
 * AdsMemoryCache and AdsStatus in step with its progress. loadAd first records the ad in the cache
 * as loading, then attaches a listener and starts the request. Success rewrites the cache entry
 * with the finished ad and reports LOADED; failure removes the entry and reports FAILED. Click,
 * impression and open events feed the show statistics through Utils. The Position sent with each
 * status lives in the companion object, so every loader shares it.
 */
package com.fenledex.vpn.adsmanager

import com.fenledex.vpn.App
import com.fenledex.vpn.adapter.AdsStatus
import com.fenledex.vpn.api.AdLoadListener.State
import com.fenledex.vpn.dao.MyBannerAd
import com.fenledex.vpn.data.AdsCacheData.AdSource
import com.fenledex.vpn.data.AdsCacheData.AdType
import com.fenledex.vpn.data.AdsCacheData.Position
import com.fenledex.vpn.data.AdsMemoryCache
import com.fenledex.vpn.utils.LogUtils
import com.fenledex.vpn.utils.Utils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAd

import java.util.Date

//广告加载器
class BannerAdLoader(private val myBannerAd: MyBannerAd, private val adId: String) {
    fun loadAd() {
        // The entry is stored before the request, with loading set and stamped with the request
        // time, so the cache holds this ad for the whole load, not only after success.
        myBannerAd.loading = true
        //加载广告开始
        LogUtils.i(LOGTAG, "请求广告开始")
        val value = AdsMemoryCache.generateValue(myBannerAd, Date().time)
        AdsMemoryCache.put(myBannerAd.adCachePosition, value)
        val adSource = myBannerAd.adSource
        // Sources other than ADMOB, and ad types other than banner or native, make no request, so
        // the entry put above stays with loading still true.
        if (adSource == AdSource.ADMOB) {
            //横幅广告
            if (myBannerAd.adType == AdType.BANNERAD) {
                val adView = AdView(App.applicationContext)
                adView.adUnitId = adId
                adView.adSize = AdSize.LARGE_BANNER
                // The AdView is kept on the ad before loading, whereas the native ad is only
                // attached in its success callback.
                myBannerAd.adMobBannerAd = adView
                //请求广告
                adMobBannerAdListener(adView)
            } else if (myBannerAd.adType == AdType.NATIVEAD) {
                //原生广告
                val builder = AdLoader.Builder(App.applicationContext, adId)
                //请求广告
                adMobNativeBannerAdListener(builder)
            }
        }
    }

    private fun adMobBannerAdListener(adView: AdView) {
        adView.adListener = object : AdListener() {
            /**
             * 广告加载的回调
             *
             * @param adError the error for the ad that has failed to load
             */
            override fun onAdFailedToLoad(adError: LoadAdError) {
                super.onAdFailedToLoad(adError)
                //加载广告失败
                LogUtils.i(LOGTAG, "Failed----$adError")
                // A failed banner load empties the cache position before FAILED is reported.
                AdsMemoryCache.remove(myBannerAd.adCachePosition)
                //广告加载失败
                AdsStatus.updateState(State.FAILED, position, myBannerAd.adCachePosition, myBannerAd.adType)
            }

            /**
             * Called when an ad is loaded.
             */
            override fun onAdLoaded() {
                super.onAdLoaded()
                //加载广告--成功
                myBannerAd.loading = false
                myBannerAd.finish = true
                // A fresh value replaces the one stored at request time; it is generated after the
                // finished flags change and is stamped with the load time.
                val value = AdsMemoryCache.generateValue(myBannerAd, Date().time)
                AdsMemoryCache.put(myBannerAd.adCachePosition, value)
                AdsStatus.updateState(State.LOADED, position, myBannerAd.adCachePosition, myBannerAd.adType)
            }

            /**
             * Called when the user clicks on an ad.
             */
            override fun onAdClicked() {
                super.onAdClicked()
                // Clicks are counted against myBannerAd.adPosition, while status updates use the
                // shared companion position.
                Utils.updateAdShowConfigClick(myBannerAd.adPosition, 1)
                LogUtils.i(LOGTAG, "广告点击")
                //广告点击
            }

            /**
             * Called when an impression is recorded for an ad.
             */
            override fun onAdImpression() {
                // Banner impressions only update statistics; unlike the native listener, no SHOWED
                // state is reported here.
                super.onAdImpression()
                //记录数据
                Utils.updateAdShowConfigShow(myBannerAd.adPosition, 1)
                LogUtils.i(LOGTAG, "广告展示")
            }

            /**
             * Called when an ad opens an overlay that covers the screen.
             */
            override fun onAdOpened() {
                super.onAdOpened()
                //记录数据
                // The tap that opened it is counted once, in onAdClicked.
                Utils.updateAdShowConfigTime(myBannerAd.adPosition)
                LogUtils.i(LOGTAG, "广告打开")
            }

        }
        // The request is built and sent only after the listener is attached, so every callback
        // from this load reaches it.
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    /**
     * Configures a native-ad loader: video starts muted, the listener handles clicks, impressions,
     * failures and closes, and forNativeAd receives the loaded ad.
     */
    private fun adMobNativeBannerAdListener(builder: AdLoader.Builder) {
        val videoOptions: VideoOptions = VideoOptions.Builder()
            .setStartMuted(true)
            .build()
        val mNativeAdOptions = NativeAdOptions.Builder()
            .setVideoOptions(videoOptions)
            .build()
        val mAdRequest = AdRequest.Builder().build()
        builder.withAdListener(object : AdListener() {
            override fun onAdClicked() {
                super.onAdClicked()
                LogUtils.i(LOGTAG, "广告点击")
                Utils.updateAdShowConfigClick(myBannerAd.adPosition, 1)
            }

            // For native ads the impression is the point reported as SHOWED, and it records both a
            // show and the show time.
            override fun onAdImpression() {
                super.onAdImpression()
                //广告展示
                AdsStatus.updateState(State.SHOWED, position, myBannerAd.adCachePosition, myBannerAd.adType)
                LogUtils.i(LOGTAG, "广告展示")
                //记录数据
                Utils.updateAdShowConfigShow(myBannerAd.adPosition, 1)
                Utils.updateAdShowConfigTime(myBannerAd.adPosition)
            }

            // A failed native load empties the cache position and reports FAILED, as the banner
            // path does.
            override fun onAdFailedToLoad(adError: LoadAdError) {
                //加载广告失败
                LogUtils.i(LOGTAG, "Failed----" + adError.message)
                AdsMemoryCache.remove(myBannerAd.adCachePosition)
                AdsStatus.updateState(State.FAILED, position, myBannerAd.adCachePosition, myBannerAd.adType)
            }

            // Closing a native ad also empties its cache position, so the position no longer holds
            // this ad.
            override fun onAdClosed() {
                super.onAdClosed()
                AdsMemoryCache.remove(myBannerAd.adCachePosition)
                AdsStatus.updateState(State.CLOSE, position, myBannerAd.adCachePosition, myBannerAd.adType)
            }
        }).forNativeAd { nativeAd: NativeAd ->
            //加载广告--成功
            LogUtils.i(LOGTAG, "广告已经加载--" + myBannerAd.adPosition)
            myBannerAd.loading = false
            myBannerAd.finish = true
            // The NativeAd reaches the MyBannerAd only here, before the cache entry is regenerated
            // and LOADED is reported.
            myBannerAd.adMobNativeBannerAd = nativeAd
            val value = AdsMemoryCache.generateValue(myBannerAd, Date().time)
            AdsMemoryCache.put(myBannerAd.adCachePosition, value)
            AdsStatus.updateState(State.LOADED, position, myBannerAd.adCachePosition, myBannerAd.adType)
        }.withNativeAdOptions(mNativeAdOptions)
        val adLoader = builder.build()
        adLoader.loadAd(mAdRequest)
    }

    /**
     * Writes the companion-level position, so a value set through any loader is what every loader
     * reports in its later callbacks.
     */
    fun setPosition(positions: Position) {
        position = positions
    }

    companion object {
        val LOGTAG = "ADS_B"
        /**
         * Shared by all instances and read when each callback runs, not captured at request time.
         */
        var position: Position = Position.NULL
    }

}
