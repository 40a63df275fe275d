/*
 * Wraps one MAX interstitial for one cache position and keeps the shared AdsMemoryCache, AdsStatus
 * and MMKV counters in step with the ad's callbacks. Call loadAd once per loader. It marks the ad
 * as loading, stores a placeholder in the cache, registers the listener and then starts the
 * request. On success the placeholder is replaced by an entry that holds the loaded
 * MaxInterstitialAd. A failed load, a failed display, a display and a hide each remove the entry,
 * which frees the position for another load. A hide that follows a display also asks AdLoadManager
 * to load the next interstitial.
 */
package com.fenledex.vpn.ads

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.fenledex.vpn.adapter.AdsStatus
import com.fenledex.vpn.api.AdLoadListenerInterface
import com.fenledex.vpn.dao.MyInterstitialAd
import com.fenledex.vpn.data.AdsCacheData
import com.fenledex.vpn.data.AdsMemoryCache
import com.fenledex.vpn.utils.LogUtils
import com.tencent.mmkv.MMKV
import java.util.Calendar
import java.util.Date

/**
 * Loads one MAX interstitial and keeps the memory cache and the daily counters in step with its
 * callbacks.
 */
class InterstitialAdLoader(
    private val activity: Activity,
    private val mMyInterstitialAd: MyInterstitialAd
) {
    companion object{
        val LOGTAG = "ADS_I"
    }

    private var retryAttempt = 0.0
    private val adLoadManager: AdLoadManager
    /**
     * Only onAdDisplayed sets this flag. onAdHidden checks it, so the next interstitial is
     * requested only after this ad was actually displayed.
     */
    private var isShowed: Boolean = false

    init {
        adLoadManager = AdLoadManager.getInstance()
    }

    fun loadAd() {
        // This stays true until onAdLoaded, onAdLoadFailed or onAdDisplayFailed clears it.
        mMyInterstitialAd.loading = true
        // This placeholder is stored before loading so that other load requests see the position
        // as taken.
        var value = AdsMemoryCache.generateValue(mMyInterstitialAd,
            Date().time)
        AdsMemoryCache.put(mMyInterstitialAd.adCachePosition, value)
        val maxInterstitialAd: MaxInterstitialAd =
            MaxInterstitialAd(mMyInterstitialAd.adId, activity)
        // The listener is attached before loadAd is called at the end, so this load's callbacks
        // all reach it.
        maxInterstitialAd.setListener(object : MaxAdListener {
            override fun onAdLoaded(ad: MaxAd) {
                LogUtils.d(LOGTAG, "广告加载--${mMyInterstitialAd.adPosition}")
                mMyInterstitialAd.loading = false
                mMyInterstitialAd.isFinish = true
                // The loaded MAX object is attached to the shared MyInterstitialAd before the
                // cache entry is rebuilt. Anyone who reads the entry afterwards finds an ad that
                // is ready to show.
                mMyInterstitialAd.maxInterstitialAd = maxInterstitialAd
                //放入内存缓存内
                value = AdsMemoryCache.generateValue(mMyInterstitialAd,
                                                                    Date().time)
                // This overwrites the placeholder stored at the start under the same position,
                // with a new timestamp taken at load time.
                AdsMemoryCache.put(mMyInterstitialAd.adCachePosition, value)
                AdsStatus.updateState(AdLoadListenerInterface.State.LOADED, mMyInterstitialAd.adCachePosition,
                    AdsCacheData.AdType.INTERSTITIALAD, AdsCacheData.AdSource.MAX)
            }

            override fun onAdDisplayed(ad: MaxAd) {
                LogUtils.d(LOGTAG, "广告展示")
                /**
                 * 移除内存缓存
                 */
                AdsMemoryCache.remove(mMyInterstitialAd.adCachePosition)
                // Two flags are set here: the one on the shared MyInterstitialAd, and this
                // loader's own flag, which onAdHidden relies on.
                mMyInterstitialAd.isShowed = true
                isShowed = true
                /**
                 * 更新次数
                 */
                val mmkv = MMKV.mmkvWithID("vpn_settings")
                // The stored count is the base, so a reset by the day check in checkAdShowConfig
                // holds, and both copies get the same value: 3 becomes 4 in memory and in MMKV.
                // Saving the timestamp keeps that day check current.
                val impressTimes = mmkv.decodeInt("ad_impress_times", 0) + 1
                AdsCacheData.adImpressTimes = impressTimes
                val timeInMillis = Calendar.getInstance().getTimeInMillis()
                mmkv.encode("ad_impress_times", impressTimes)
                mmkv.encode("save_time_in_millis", timeInMillis)
                AdsStatus.updateState(AdLoadListenerInterface.State.SHOWED, mMyInterstitialAd.adCachePosition,
                    AdsCacheData.AdType.INTERSTITIALAD, AdsCacheData.AdSource.MAX)
            }

            override fun onAdHidden(ad: MaxAd) {
                LogUtils.d(LOGTAG, "广告隐藏--${mMyInterstitialAd.adPosition}")
                //移除内存缓存
                if (isShowed) {
                    // The position is cleared again before a new load is requested. That request
                    // always targets the INTERSTITIAL position, whichever position this ad held.
                    AdsMemoryCache.remove(mMyInterstitialAd.adCachePosition)
                    // Interstitial ad is hidden. Pre-load the next ad
                    adLoadManager.loadAdByType(
                        AdsCacheData.AdCachePosition.INTERSTITIAL,
                        activity)
                    mMyInterstitialAd.isShowed = true
                }
                // CLOSE is reported whether or not the ad was displayed.
                AdsStatus.updateState(AdLoadListenerInterface.State.CLOSE, mMyInterstitialAd.adCachePosition,
                    AdsCacheData.AdType.INTERSTITIALAD, AdsCacheData.AdSource.MAX)
            }

            override fun onAdClicked(ad: MaxAd) {
                LogUtils.d(LOGTAG, "广告点击")
                val mmkv = MMKV.mmkvWithID("vpn_settings")
                // Same pattern as impressions: 4 clicks becomes 5, which meets the default limit
                // and stops further ads today.
                val clickTimes = mmkv.decodeInt("ad_click_times", 0) + 1
                AdsCacheData.adClickTimes = clickTimes
                val timeInMillis = Calendar.getInstance().getTimeInMillis()
                mmkv.encode("save_time_in_millis", timeInMillis)
                mmkv.encode("ad_click_times", clickTimes)
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError?) {
                LogUtils.d(LOGTAG, "广告加载错误--${mMyInterstitialAd.adPosition}"+error?.message)
                // Clearing the loading flag and removing the placeholder lets a later loadAd call
                // for this position start a new load.
                mMyInterstitialAd.loading = false
                //移除内存缓存
                AdsMemoryCache.remove(mMyInterstitialAd.adCachePosition)
                AdsStatus.updateState(AdLoadListenerInterface.State.FAILED, mMyInterstitialAd.adCachePosition,
                    AdsCacheData.AdType.INTERSTITIALAD, AdsCacheData.AdSource.MAX)
            }

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError?) {
                LogUtils.d(LOGTAG, "广告展示错误--${mMyInterstitialAd.adPosition}"+error?.message)
                // The cleanup matches a failed load, and AdsStatus receives the same FAILED state,
                // so the state alone does not show which step failed.
                mMyInterstitialAd.loading = false
                //移除内存缓存
                AdsMemoryCache.remove(mMyInterstitialAd.adCachePosition)
                AdsStatus.updateState(AdLoadListenerInterface.State.FAILED, mMyInterstitialAd.adCachePosition,
                    AdsCacheData.AdType.INTERSTITIALAD, AdsCacheData.AdSource.MAX)
            }

        });

        // The request starts only after the placeholder and the listener are in place. Its results
        // arrive only through the callbacks above.
        maxInterstitialAd.loadAd()
    }

}
