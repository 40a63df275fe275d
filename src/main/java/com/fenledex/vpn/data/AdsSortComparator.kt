package com.fenledex.vpn.data

import com.fenledex.vpn.dao.AdsInfo

/**
 * Orders the ads of one position by their level, lowest first.
 */
class AdsSortComparator : Comparator<AdsInfo> {
    override fun compare(o1: AdsInfo, o2: AdsInfo): Int = o1.adsLevel.compareTo(o2.adsLevel)
}
