package com.fenledex.vpn.dao

/**
 * One ad of the server's ad list (app/v2/ad/list, data.ads), parsed by fastjson.
 */
class AdsInfo {
    var adsId: String? = null
    var adsPosition: Int = 0
    /** An AdsCacheData.AdType value. */
    var adsType: Int = 0
    /** 0 AdMob, 1 FB, 2 MAX. */
    var adsPlatform: Int = 0
    var adButtonStatus: Int = 0
    var closeButtonStatus: Int = 0
    var maxShowNum: Int = 0
    var maxClickNum: Int = 0
    /** Order among the ads of one position, lowest first (AdsSortComparator). */
    var adsLevel: Int = 0
}
