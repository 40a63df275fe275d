/*
 * Stores app settings and cached JSON text in the default MMKV store, with one fixed key for each
 * setting. Every accessor calls MMKV.defaultMMKV() again, so this object keeps no state of its
 * own, and callers share values only through the store. MMKV must be initialized before the first
 * call. Each read falls back to a default for its key when nothing has been written yet, so a
 * missing value looks the same as one equal to that default.
 */
package com.fenledex.vpn.utils

import android.content.Context
import com.tencent.mmkv.MMKV
import java.util.Locale

object AppConfiguration {
    private const val TAG = "APP_CONFIG"
    private val thLocale = Locale("en")

    /**
     * Reads the value that putLanguageType writes under the same key, or 0 if none was stored.
     */
    @JvmStatic
    fun getLanguageType(context: Context?): Int {
        val MMKV_ZONE = MMKV.defaultMMKV()
        return MMKV_ZONE.decodeInt("fast_pro_vpn_language", 0)
    }

    @JvmStatic
    fun putLanguageType(context: Context?, type: Int) {
        val MMKV_ZONE = MMKV.defaultMMKV()
        MMKV_ZONE.encode("fast_pro_vpn_language", type)
    }

    /**
     * Shares its key with getSubStatus and cleanSubStatus, so those three calls work on one stored
     * string.
     */
    @JvmStatic
    fun putSubStatus(isSub: String?) {
        val MMKV_ZONE = MMKV.defaultMMKV()
        MMKV_ZONE.encode("check_sub_statue", isSub)
    }

    @JvmStatic
    fun getSubStatus(): String {
        val MMKV_ZONE = MMKV.defaultMMKV()
        val value: String
        // When the key is absent this returns the literal text "NULL", not null, so callers have
        // to compare against that string.
        value = MMKV_ZONE.decodeString("check_sub_statue", "NULL")
        return value
    }

    /**
     * Writes the same "NULL" text that getSubStatus uses as its default, so after a clean the
     * status cannot be told apart from one that was never set.
     */
    @JvmStatic
    fun cleanSubStatus() {
        val MMKV_ZONE = MMKV.defaultMMKV()
        MMKV_ZONE.encode("check_sub_statue", "NULL")
    }

    /**
     * The JSON is kept as plain text; getPeersInfoJson returns exactly what was last written here.
     */
    @JvmStatic
    fun putPeersInfoJson(context: Context?, peersInfoJson: String?) {
        val MMKV_ZONE = MMKV.defaultMMKV()
        MMKV_ZONE.encode("save_last_time_peers_info_json", peersInfoJson)
    }

    @JvmStatic
    fun getPeersInfoJson(context: Context?): String {
        val MMKV_ZONE = MMKV.defaultMMKV()
        return MMKV_ZONE.decodeString("save_last_time_peers_info_json", "NULL")
    }

    /**
     * Gives "NULL" until putAdsInfoJson has stored something, as with the other JSON caches.
     */
    @JvmStatic
    fun getAdsInfoJson(context: Context?): String {
        val MMKV_ZONE = MMKV.defaultMMKV()
        return MMKV_ZONE.decodeString("save_last_time_ads_info_json", "NULL")
    }

    @JvmStatic
    fun putAdsInfoJson(context: Context?, adsJson: String?) {
        val MMKV_ZONE = MMKV.defaultMMKV()
        MMKV_ZONE.encode("save_last_time_ads_info_json", adsJson)
    }

    @JvmStatic
    fun putConfigJson(configJson: String?) {
        val MMKV_ZONE = MMKV.defaultMMKV()
        MMKV_ZONE.encode("save_config_json", configJson)
    }

    @JvmStatic
    val configJson: String
        get() {
            val MMKV_ZONE = MMKV.defaultMMKV()
            return MMKV_ZONE.decodeString("save_config_json", "NULL")
        }

    @JvmStatic
    fun putIsNewUser(newUser: Boolean) {
        val MMKV_ZONE = MMKV.defaultMMKV()
        MMKV_ZONE.encode("is_new_user", newUser)
    }

    @JvmStatic
    fun getIsNewUser(): Boolean {
        val MMKV_ZONE = MMKV.defaultMMKV()
        return MMKV_ZONE.decodeBool("is_new_user", true)
    }

    @JvmStatic
    fun putDifferenceT(time: Long) {
        val MMKV_ZONE = MMKV.defaultMMKV()
        MMKV_ZONE.encode("difference_time", time)
    }

    @JvmStatic
    fun getDifferenceT(): Long {
        val MMKV_ZONE = MMKV.defaultMMKV()
        return MMKV_ZONE.decodeLong("difference_time", 0L)
    }

    @JvmStatic
    fun putFilterFlow(needShow: Boolean) {
        val MMKV_ZONE = MMKV.defaultMMKV()
        MMKV_ZONE.encode("app_filter_flow", needShow)
    }

    @JvmStatic
    fun getFilterFlow(): Boolean {
        val MMKV_ZONE = MMKV.defaultMMKV()
        return MMKV_ZONE.decodeBool("app_filter_flow", true)
    }

    @JvmStatic
    fun putADType(type: Int) {
        val MMKV_ZONE = MMKV.defaultMMKV()
        MMKV_ZONE.encode("app_ad_type", type)
    }

    @JvmStatic
    fun getADType(): Int {
        val MMKV_ZONE = MMKV.defaultMMKV()
        return MMKV_ZONE.decodeInt("app_ad_type", 0)
    }

    @JvmStatic
    fun putShowRate(show: Boolean) {
        val MMKV_ZONE = MMKV.defaultMMKV()
        MMKV_ZONE.encode("show_rate", show)
    }

    @JvmStatic
    fun getShowRate(): Boolean {
        val MMKV_ZONE = MMKV.defaultMMKV()
        return MMKV_ZONE.decodeBool("show_rate", true)
    }

    @JvmStatic
    fun putFBCloseButton(show: Boolean) {
        val MMKV_ZONE = MMKV.defaultMMKV()
        MMKV_ZONE.encode("fb_close_button_status", show)
    }

    @JvmStatic
    fun getFBCloseButton(): Boolean {
        val MMKV_ZONE = MMKV.defaultMMKV()
        return MMKV_ZONE.decodeBool("fb_close_button_status", true)
    }

    @JvmStatic
    fun putIsIron(isIron: Boolean) {
        val MMKV_ZONE = MMKV.defaultMMKV()
        MMKV_ZONE.encode("app_is_iron", isIron)
    }

    @JvmStatic
    fun getIsIron(): Boolean {
        val MMKV_ZONE = MMKV.defaultMMKV()
        return MMKV_ZONE.decodeBool("app_is_iron", false)
    }

    @JvmStatic
    fun putIsFromFB(fromFB: Boolean) {
        val MMKV_ZONE = MMKV.defaultMMKV()
        MMKV_ZONE.encode("app_is_from_fb", fromFB)
    }

    @JvmStatic
    fun getIsFromFB(): Boolean {
        val MMKV_ZONE = MMKV.defaultMMKV()
        return MMKV_ZONE.decodeBool("app_is_from_fb", false)
    }

}
