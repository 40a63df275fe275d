package com.fenledex.vpn.dao

/**
 * The stored ad record of one position (AdsList.addAds2List, fastjson in MMKV): the ad from the
 * config and today's counters that the ad rules (Utils) keep.
 */
class PositionAdsInfo {
    var adsId: String? = null
    var adsType: Int = 0
    var adsPosition: Int = 0
    var adButtonStatus: Int = 0
    var closeButtonStatus: Int = 0
    var adsShowTimesLimit: Int = 0
    var adsClickTimesLimit: Int = 0
    var adsShowTimes: Int = 0
    var adsClickTimes: Int = 0
    var isCanShow: Boolean = true
    /** Time (ms) of the last counted show: the day the counters count for. */
    var adsShowTimeFlag: Long = 0L
}
