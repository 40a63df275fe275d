package com.fenledex.vpn.admob

import android.app.Activity
import com.fenledex.vpn.App
import com.fenledex.vpn.adapter.AdsGetConfigStatus
import com.fenledex.vpn.adsmanager.BannerAdLoadManager
import com.fenledex.vpn.adsmanager.BannerAdLoader
import com.fenledex.vpn.adsmanager.InterstitialAdLoadManager
import com.fenledex.vpn.adsmanager.InterstitialAdLoader
import com.fenledex.vpn.adsmanager.NativeAdLoader
import com.fenledex.vpn.api.AdsConfigListener
import com.fenledex.vpn.dao.MyNativeAd
import com.fenledex.vpn.data.AdsCacheData
import com.fenledex.vpn.data.AdsCacheData.AdCachePosition
import com.fenledex.vpn.data.AdsCacheData.AdSource
import com.fenledex.vpn.data.AdsCacheData.AdType
import com.fenledex.vpn.data.AdsCacheData.Position
import com.fenledex.vpn.data.AdsList
import com.fenledex.vpn.data.AdsMemoryCache
import com.fenledex.vpn.utils.GlobalContent
import com.fenledex.vpn.utils.Utils

/**
 * Loads and shows the app's ads through adsmanager. Interstitial and native ads go to the C slots
 * while connected and to the DC slots otherwise, the banner to BANNER4NORMAL, each with the ad id
 * of its position's record. Subscribers, and positions whose record forbids it, get none.
 * It also turns the ad config's SUCCESS into the per-position records (AdsList) and FINISH.
 */
class AdLoader private constructor() : AdsConfigListener {

    init {
        AdsGetConfigStatus.addStateListener(this)
    }

    override fun onStateChange(state: AdsConfigListener.State) {
        if (state == AdsConfigListener.State.SUCCESS) {
            AdsList.getInstance().addAds2List()
            AdsGetConfigStatus.updateState(AdsConfigListener.State.FINISH)
        }
    }

    fun loadAdByType(type: AdType, activity: Activity?) = loadAdByType(type)

    /**
     * The interstitial loaded is the one the next connection change shows (DISCONNECTAD while
     * connected, CONNECTAD otherwise); native ads are the report's (a screen showing one elsewhere
     * sets its loader's position); the banner is the home's.
     */
    fun loadAdByType(type: AdType) {
        load(type, when (type) {
            AdType.INTERSTITIALAD -> if (isConnected()) Position.DISCONNECTAD else Position.CONNECTAD
            AdType.NATIVEAD -> Position.CONNECTREPORTAD
            else -> Position.MAINBANNERAD
        })
    }

    /**
     * Shows a loaded, not yet shown interstitial (the current connection state's slot first), or
     * loads one for this position when there is none.
     */
    fun showInterstitialAd(position: Position, activity: Activity) {
        if (AdsCacheData.SUBUSER || !Utils.checkAdShowConfig(position)) return
        val slots = listOf(AdCachePosition.INTERSTITIAL4C, AdCachePosition.INTERSTITIAL4DC)
        val ad = (if (isConnected()) slots else slots.reversed())
            .mapNotNull { AdsMemoryCache.get(it)?.mMyInterstitialAd }
            .firstOrNull { it.isFinish && !it.isShowed && it.adMobInterstitialAd != null }
            ?: return load(AdType.INTERSTITIALAD, position)
        InterstitialAdLoader.position = position
        ad.adMobInterstitialAd.show(activity)
    }

    private fun load(type: AdType, position: Position) {
        if (AdsCacheData.SUBUSER || !Utils.checkAdShowConfig(position)) return
        val info = Utils.getPositionAdsInfo(position) ?: return
        val adId = info.adsId ?: ""
        when (type) {
            AdType.INTERSTITIALAD -> {
                // InterstitialAdLoader.position stays the shown ad's (showInterstitialAd): its show
                // callbacks read it later, after the next load has started.
                InterstitialAdLoadManager.getInstance().loadAd(
                    adId,
                    if (isConnected()) AdCachePosition.INTERSTITIAL4C else AdCachePosition.INTERSTITIAL4DC,
                    type
                )
            }
            AdType.NATIVEAD -> loadNativeAd(
                adId,
                if (isConnected()) AdCachePosition.NATIVE4C else AdCachePosition.NATIVE4DC,
                position
            )
            AdType.BANNERAD -> {
                BannerAdLoader.position = position
                BannerAdLoadManager.getInstance().loadAd(
                    adId, AdCachePosition.BANNER4NORMAL, type, info.closeButtonStatus, info.adButtonStatus
                )
                // The banner loader counts clicks and shows for its ad's adPosition.
                AdsMemoryCache.get(AdCachePosition.BANNER4NORMAL)?.myBannerAd?.adPosition = position
            }
            else -> {}
        }
    }

    /**
     * Like the other managers: a slot that is taken (loading or loaded) gets no second request,
     * and a shown ad is dropped so a fresh one loads in its place.
     */
    private fun loadNativeAd(adId: String, adCachePosition: AdCachePosition, position: Position) {
        if (AdsMemoryCache.get(adCachePosition)?.mMyNativeAD?.isShowed == true) {
            AdsMemoryCache.remove(adCachePosition)
        }
        if (AdsMemoryCache.wasExist(adCachePosition)) return
        val myNativeAd = MyNativeAd()
        myNativeAd.adId = adId
        myNativeAd.adType = AdType.NATIVEAD
        myNativeAd.adSource = AdSource.ADMOB
        myNativeAd.adCachePosition = adCachePosition
        myNativeAd.nativeAdLoader = NativeAdLoader(myNativeAd, adId).also { it.position = position }
        myNativeAd.nativeAdLoader.loadAd()
    }

    private fun isConnected() = App.connection_status == GlobalContent.ConnectStatus.CONNECTED

    companion object {
        @Volatile
        private var instance: AdLoader? = null

        fun getInstance(): AdLoader {
            return instance ?: synchronized(this) {
                instance ?: AdLoader().also { instance = it }
            }
        }
    }
}
