package com.fenledex.vpn.dao

/**
 * The app config from the server (app/v2/appProduct/cfg, data).
 */
class ConfigInfo {
    var disableCountries: String? = null
    var deviceWhiteList: String? = null
    var userDailyMaxAdsClickNum: Int = 0
    var userDailyMaxAdsShowNum: Int = 0
    var autoDisconnectMinute: Int = 0
    var localProxy: Int = 0
    var fbInterButton: Int = 0
    var bannerRefreshTime: Int = 0
}
