package com.fenledex.vpn.utils

import android.content.Context
import com.fenledex.vpn.App
import com.tencent.mmkv.MMKV
import java.util.UUID

object GetSomeUniqueKeys {

    /** The API token from ConfigRepository.getToken; sent with every request once known. */
    @JvmField
    var token: String? = null

    /** A random id made on first use and kept in "vpn_unique_ids" (where updateIds records it too). */
    @JvmStatic
    fun getUniqueId(context: Context): String {
        val kv = MMKV.mmkvWithID("vpn_unique_ids")
        return kv.decodeString("unique_id") ?: UUID.randomUUID().toString().also { kv.encode("unique_id", it) }
    }

    /** Headers of every request to the app's server. */
    @JvmStatic
    fun getHead(): MutableMap<String, String> = hashMapOf("appId" to "10081", "deviceId" to App.device_id).apply {
        token?.let { put("token", it) }
    }

    /**
     * The advertising id from Google Play services (call off the main thread); "N/A" when they
     * are missing, as on this host.
     */
    @JvmStatic
    fun getGoogleAdId(context: Context): String = try {
        val info = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
            .getMethod("getAdvertisingIdInfo", Context::class.java).invoke(null, context)
        info.javaClass.getMethod("getId").invoke(info) as String
    } catch (e: Exception) {
        "N/A"
    }
}
