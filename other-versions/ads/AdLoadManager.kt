/*
 * Decides whether interstitial ads may be loaded or shown, using per-position switches from
 * AppConfiguration and daily click and impression counters kept in a multi-process MMKV store.
 * showAd first passes that gate. It then shows the cached interstitial if its entry is marked
 * finished and its MAX ad is ready. In every other case it asks InterstitialAdLoadManager to start
 * a load for the same cache slot. A cached entry whose ad is not ready is dropped, so the
 * following load request is not skipped as a duplicate.
 */
package com.fenledex.vpn.ads

import android.app.Activity
import android.content.Context
import com.fenledex.vpn.App
import com.fenledex.vpn.data.AdsCacheData
import com.fenledex.vpn.data.AdsMemoryCache
import com.fenledex.vpn.repository.AdsRepository
import com.fenledex.vpn.utils.AppConfiguration
import com.fenledex.vpn.utils.LogUtils
import com.fenledex.vpn.utils.Utils
import com.tencent.mmkv.MMKV
import java.util.Calendar

class AdLoadManager{

    private val adsRepository: AdsRepository
    private var context: Context? = null;
    private val interstitialAdLoadManager: InterstitialAdLoadManager;

    /**
     * Double-checked locking: the volatile field makes the unlocked read safe to publish, and the
     * second null check inside the lock stops two threads building two managers.
     */
    companion object{
        @Volatile
        private var instance: AdLoadManager? = null
        fun getInstance(): AdLoadManager {
            return instance ?: synchronized(this) {
                instance ?: AdLoadManager().also { instance = it }
            }
        }
    }

    init {
        adsRepository = AdsRepository.getInstance(App.applicationContext)
        interstitialAdLoadManager = InterstitialAdLoadManager.getInstance()
    }

    /**
     * Returns false unless at least one listed position is enabled in AppConfiguration, and only
     * then applies the daily caps stored in MMKV.
     */
    private fun checkAdShowConfig(): Boolean{
        if(AppConfiguration.getAdPositionConfig(AdsCacheData.Position.INTER_WELCOME)
            || AppConfiguration.getAdPositionConfig(AdsCacheData.Position.INTER_SPLASH)
            || AppConfiguration.getAdPositionConfig(AdsCacheData.Position.INTER_CONNECT)
            || AppConfiguration.getAdPositionConfig(AdsCacheData.Position.INTER_DISCONNECT)
            || AppConfiguration.getAdPositionConfig(AdsCacheData.Position.INTER_CR_CANCEL_ERROR)
            || AppConfiguration.getAdPositionConfig(AdsCacheData.Position.INTER_BACK)
            || AppConfiguration.getAdPositionConfig(AdsCacheData.Position.NATIVE_CR)
            || AppConfiguration.getAdPositionConfig(AdsCacheData.Position.NATIVE_CR_CANCEL_ERROR)
            || AppConfiguration.getAdPositionConfig(AdsCacheData.Position.NATIVE_BANNER)
            ) {
            val mmkv = MMKV.mmkvWithID("vpn_settings", MMKV.MULTI_PROCESS_MODE);

            val s_timeInMillis = mmkv.decodeLong("save_time_in_millis", 0L)
            // Until save_time_in_millis holds a nonzero time, the gate fails and no ad is loaded
            // or shown.
            if(s_timeInMillis == 0L){
                return false
            }
            // On the first check of a new day the counters are zeroed and the stored time moves to
            // now, so that call is allowed without reading any counter.
            if(!Utils.isNowDay(s_timeInMillis)){
                mmkv.encode("now_time_in_millis", 0L)
                mmkv.encode("ad_impress_times", 0)
                mmkv.encode("ad_click_times", 0)
                mmkv.encode("save_time_in_millis", Calendar.getInstance().timeInMillis)
                return true
            }
            val s_ad_click_times = mmkv.decodeInt("ad_click_times", 0)
            val s_ad_click_limit = mmkv.decodeInt("ad_click_limit", 5)
            val s_ad_impress_times = mmkv.decodeInt("ad_impress_times", 0)
            val s_ad_impress_limit = mmkv.decodeInt("ad_impress_limit", 100)
            LogUtils.d("s_ad_click_times", "---$s_ad_click_times---")
            LogUtils.d("s_ad_click_limit", "---$s_ad_click_limit---")
            LogUtils.d("s_ad_impress_times", "---$s_ad_impress_times---")
            LogUtils.d("s_ad_impress_limit", "---$s_ad_impress_limit---")
            // Both caps must hold, defaulting to 5 clicks and 100 impressions when unset: 4 clicks
            // with 99 impressions passes, while 5 clicks or 100 impressions fails.
            if(s_ad_click_times < s_ad_click_limit
                && s_ad_impress_times < s_ad_impress_limit){
                return true
            }
            return false
        }
        return false
    }

    /**
     * When AdsCacheData.SUBUSER is set or the daily gate fails, no request is made; otherwise a
     * MAX interstitial load is started for the given cache slot.
     */
    fun loadAdByType(adCachePosition: AdsCacheData.AdCachePosition,
                     activity: Activity
    ){
        this.context = context
        if(AdsCacheData.SUBUSER) return
        if(!checkAdShowConfig()) return
        this.interstitialAdLoadManager.loadAd(
            activity,
            "YOUR_MAX_AD_UNIT_ID",
            adCachePosition,
            AdsCacheData.AdType.INTERSTITIALAD,
            AdsCacheData.AdSource.MAX
        )
    }

    @Synchronized
    fun showAd(activity: Activity){
        if(!checkAdShowConfig()) return
        val adExist = AdsMemoryCache.wasExist(AdsCacheData.AdCachePosition.INTERSTITIAL)
        var adFinish = false
        if(adExist){
            val adValue = AdsMemoryCache.get(AdsCacheData.AdCachePosition.INTERSTITIAL)
            adFinish = adValue?.mMyInterstitialAd?.isFinish ?: false
        }
        // A failed show (no MAX ad, or an ad that was not ready and got removed) falls through to
        // a new load request, refilling the slot for a later call.
        if (adFinish) {
            if (showInterstitialAd(AdsMemoryCache.get(AdsCacheData.AdCachePosition.INTERSTITIAL))) return else {
                //直接加载广告
                loadAdByType(AdsCacheData.AdCachePosition.INTERSTITIAL, activity)
            }
        }else{
            //直接加载广告
            loadAdByType(AdsCacheData.AdCachePosition.INTERSTITIAL, activity)
        }
    }

    //展示广告
    @Synchronized
    private fun showInterstitialAd( value: AdsMemoryCache.Value?):Boolean{
        // Returns true only after showAd is called on a ready MAX ad; an entry with no MAX ad
        // returns false and stays cached.
        if(AdsCacheData.SUBUSER) return false

        LogUtils.d("ADS_S_", "准备展示")
        if( value?.mMyInterstitialAd != null){
            LogUtils.d("ADS_S_", "进入插页流程")
            val maxInterstitialAd = value.mMyInterstitialAd?.maxInterstitialAd
            if(maxInterstitialAd != null && maxInterstitialAd.isReady){
                maxInterstitialAd.showAd()
                return true
            }else if(maxInterstitialAd != null && !maxInterstitialAd.isReady){
                //移除ad广告
                AdsMemoryCache.remove(AdsCacheData.AdCachePosition.INTERSTITIAL)
                // The stale entry must go because InterstitialAdLoadManager skips loading while
                // any entry exists for the slot.
                return false
            }
        }else{
            LogUtils.d("ADS_S_", "没有广告")
        }
        return false
    }

}
