/*
 * Turns the cached ad configuration list into per-position settings stored in MMKV, with one store
 * per ad source. addAds2List walks AdsCacheData.adsInfoList and passes each entry to
 * setPositionInfo. That method builds a PositionAdsInfo from the entry's id, type, button flags
 * and limits, copies in the counters already stored under the same position key, and writes the
 * merged JSON back. The class also keeps AdsInfo lists per source and slot, which cleanAdInfoList
 * empties together. It is reached through a lazily created singleton.
 */
package com.fenledex.vpn.data

import com.alibaba.fastjson.JSON
import com.fenledex.vpn.dao.AdsInfo
import com.fenledex.vpn.dao.PositionAdsInfo
import com.fenledex.vpn.utils.LogUtils
import com.fenledex.vpn.utils.Utils
import com.tencent.mmkv.MMKV
import java.util.Collections

class AdsList {
    /**
     * The lists are grouped by source and slot, with separate In and Na variants for most slots,
     * and each starts with a capacity of one.
     */
    val adBannerAdsListAdMob = ArrayList<AdsInfo>(1)
    val adConnectAdsListInAdMob = ArrayList<AdsInfo>(1)
    val adDisConnectAdsListInAdMob = ArrayList<AdsInfo>(1)
    val adSplashAdsListInAdMob = ArrayList<AdsInfo>(1)
    val adBackAdsListInAdMob = ArrayList<AdsInfo>(1)

    val adOpenAdsListAd = ArrayList<AdsInfo>(1)

    val adBannerAdsListNaAdMob = ArrayList<AdsInfo>(1)
    val adConnectAdsListNaAdMob = ArrayList<AdsInfo>(1)
    val adDisConnectAdsListNaAdMob = ArrayList<AdsInfo>(1)
    val adSplashAdsListNaAdMob = ArrayList<AdsInfo>(1)
    val adConnectReportAdsListNaAdMob = ArrayList<AdsInfo>(1)
    val adLocalAdsListNaAdMob = ArrayList<AdsInfo>(1)
    val adBackAdsListNaAdMob = ArrayList<AdsInfo>(1)

    val adBannerAdsListFB = ArrayList<AdsInfo>(1)
    val adConnectAdsListInFB = ArrayList<AdsInfo>(1)
    val adDisConnectAdsListInFB = ArrayList<AdsInfo>(1)
    val adSplashAdsListInFB = ArrayList<AdsInfo>(1)
    val adBackAdsListInFB = ArrayList<AdsInfo>(1)

    val adBannerAdsListNaFB = ArrayList<AdsInfo>(1)
    val adConnectAdsListNaFB = ArrayList<AdsInfo>(1)
    val adDisConnectAdsListNaFB = ArrayList<AdsInfo>(1)
    val adSplashAdsListNaFB = ArrayList<AdsInfo>(1)
    val adConnectReportAdsListNaFB = ArrayList<AdsInfo>(1)
    val adLocalAdsListNaFB = ArrayList<AdsInfo>(1)
    val adBackAdsListNaFB = ArrayList<AdsInfo>(1)


    /**
     * Entries are handled in list order. Platform 0 maps to ADMOB, 1 to FB and 2 to MAX, and any
     * other value is skipped without a write.
     */
    fun addAds2List() {
        for (adsInfo in AdsCacheData.adsInfoList) {
            val adsPosition = adsInfo.adsPosition
            when (adsInfo.adsPlatform) {
                0 -> {
                    setPositionInfo(adsInfo,adsPosition,adsInfo.adsType,AdsCacheData.AdSource.ADMOB)
                }
                1 -> {
                    setPositionInfo(adsInfo,adsPosition,adsInfo.adsType,AdsCacheData.AdSource.FB)
                }
                2 -> {
                    setPositionInfo(adsInfo,adsPosition,adsInfo.adsType,AdsCacheData.AdSource.MAX)
                }
            }
        }
    }
    private fun setPositionInfo(
        adsInfo: AdsInfo,
        adsPosition: Int,
        adsType: Int,
        adSource: AdsCacheData.AdSource
    ) {
        // The static settings always come from the current config, so a changed limit or button
        // status replaces the stored one on every run.
        val positionAdsInfo = PositionAdsInfo().apply {
            adsId = adsInfo.adsId
            this.adsType = adsType
            this.adsPosition = adsPosition
            adButtonStatus = adsInfo.adButtonStatus
            closeButtonStatus = adsInfo.closeButtonStatus
            //广告最大展示次数
            adsShowTimesLimit = adsInfo.maxShowNum
            //广告最大点击次数
            adsClickTimesLimit = adsInfo.maxClickNum
        }
        // A later config with the same source and position as an earlier one overwrites that
        // entry's settings but inherits the counters the earlier write just stored.
        try {
            when (adSource) {
                AdsCacheData.AdSource.ADMOB -> {
                    val admobKV = MMKV.mmkvWithID("fp_admob_ads_settings")
                    // The storage key is the position number as converted by
                    // Utils.positionNumber2String. When nothing is stored, the parse yields null
                    // and the counters keep PositionAdsInfo's defaults.
                    val admobAdsInfo = JSON.parseObject(admobKV.decodeString(Utils.positionNumber2String(adsPosition)),PositionAdsInfo::class.java)
                    // Only runtime state (show and click counts, isCanShow and adsShowTimeFlag) is
                    // carried over from storage, so usage tracking survives a config refresh.
                    admobAdsInfo?.let {
                        positionAdsInfo.apply {
                            this.adsShowTimes = it.adsShowTimes
                            this.adsClickTimes = it.adsClickTimes
                            this.isCanShow = it.isCanShow
                            this.adsShowTimeFlag = it.adsShowTimeFlag
                        }
                    }
                    // Serialised after the merge, so the stored entry holds both the fresh config
                    // and the carried-over counters.
                    val jsonString = JSON.toJSONString(positionAdsInfo)
                    admobKV.encode(Utils.positionNumber2String(adsPosition),jsonString)
                    LogUtils.d("ADS_POSITION_CONFIG","-----"+ Utils.positionNumber2String(adsPosition)+"---"+adSource.name+"---"+jsonString)
                }
                AdsCacheData.AdSource.FB -> {
                    val fbKV = MMKV.mmkvWithID("fp_fb_ads_settings")
                    val fbAdsInfo = JSON.parseObject(fbKV.decodeString(Utils.positionNumber2String(adsPosition)),PositionAdsInfo::class.java)
                    fbAdsInfo?.let {
                        positionAdsInfo.apply {
                            this.adsShowTimes = it.adsShowTimes
                            this.adsClickTimes = it.adsClickTimes
                            this.isCanShow = it.isCanShow
                            this.adsShowTimeFlag = it.adsShowTimeFlag
                        }
                    }
                    val jsonString = JSON.toJSONString(positionAdsInfo)
                    fbKV.encode(Utils.positionNumber2String(adsPosition),jsonString)
                    LogUtils.d("ADS_POSITION_CONFIG","-----"+ Utils.positionNumber2String(adsPosition)+"---"+adSource.name+"---"+jsonString)

                }
                AdsCacheData.AdSource.MAX -> {
                    val maxKV = MMKV.mmkvWithID("fp_max_ads_settings")
                    val maxAdsInfo = JSON.parseObject(maxKV.decodeString(Utils.positionNumber2String(adsPosition)),PositionAdsInfo::class.java)
                    maxAdsInfo?.let {
                        positionAdsInfo.apply {
                            this.adsShowTimes = it.adsShowTimes
                            this.adsClickTimes = it.adsClickTimes
                            this.isCanShow = it.isCanShow
                            this.adsShowTimeFlag = it.adsShowTimeFlag
                        }
                    }
                    val jsonString = JSON.toJSONString(positionAdsInfo)
                    maxKV.encode(Utils.positionNumber2String(adsPosition),jsonString)
                    LogUtils.d("ADS_POSITION_CONFIG","-----"+ Utils.positionNumber2String(adsPosition)+"---"+adSource.name+"---"+jsonString)

                }
                else -> {}
            }

        }catch (e: Exception) {
            // A stored entry that fails to parse throws before encode, so that position keeps its
            // old value, and addAds2List goes on with the next entry.
            e.printStackTrace()
        }
    }

    /**
     * Sorts the list in place using AdsSortComparator. Collections.sort is stable, so entries that
     * compare equal keep their relative order.
     */
    private fun sort(arrayList: ArrayList<AdsInfo>) {
        Collections.sort(arrayList, AdsSortComparator())
    }
    /**
     * Clears every per-slot list for both sources plus adOpenAdsListAd. The MMKV settings written
     * by setPositionInfo are left untouched.
     */
    fun cleanAdInfoList() {
        adBannerAdsListAdMob.clear()
        adBannerAdsListNaAdMob.clear()
        adConnectAdsListInAdMob.clear()
        adDisConnectAdsListInAdMob.clear()
        adSplashAdsListInAdMob.clear()
        adBackAdsListInAdMob.clear()
        adConnectAdsListNaAdMob.clear()
        adDisConnectAdsListNaAdMob.clear()
        adSplashAdsListNaAdMob.clear()
        adConnectReportAdsListNaAdMob.clear()
        adLocalAdsListNaAdMob.clear()
        adBackAdsListNaAdMob.clear()

        adOpenAdsListAd.clear()


        adBannerAdsListFB.clear()
        adBannerAdsListNaFB.clear()
        adConnectAdsListInFB.clear()
        adDisConnectAdsListInFB.clear()
        adSplashAdsListInFB.clear()
        adBackAdsListInFB.clear()
        adConnectAdsListNaFB.clear()
        adDisConnectAdsListNaFB.clear()
        adSplashAdsListNaFB.clear()
        adConnectReportAdsListNaFB.clear()
        adLocalAdsListNaFB.clear()
        adBackAdsListNaFB.clear()

    }

    companion object {

        /**
         * Volatile lets other threads see a newly published instance without taking the lock.
         */
        @Volatile
        private var INSTANCE: AdsList? = null

        fun getInstance(): AdsList {
            // The second null check inside synchronized stops two threads that both saw null from
            // each creating an instance.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: AdsList().also { INSTANCE = it }
            }
        }
    }
}
