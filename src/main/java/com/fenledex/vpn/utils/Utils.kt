package com.fenledex.vpn.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Base64
import androidx.core.app.NotificationCompat
import com.alibaba.fastjson.JSON
import com.fenledex.vpn.App
import com.fenledex.vpn.R
import com.fenledex.vpn.dao.PositionAdsInfo
import com.fenledex.vpn.data.AdsCacheData
import com.fenledex.vpn.ui.activity.MainActivity
import com.tencent.mmkv.MMKV
import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.Locale

object Utils {

    /** The user's country code (SIM, else system locale), e.g. "US". */
    @JvmStatic
    fun getCountry(context: Context): String {
        val sim = (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simCountryIso
        return (if (sim.isNullOrEmpty()) Locale.getDefault().country else sim).uppercase(Locale.US)
    }

    /** Whether the app was installed by Google Play. */
    @JvmStatic
    fun checkFromGP(): Boolean =
        App.applicationContext.packageManager.getInstallerPackageName(App.applicationContext.packageName) == "com.android.vending"

    /**
     * A user is blocked ("iron") when the config's disableCountries names the user's country and
     * its deviceWhiteList does not name the device; the flag goes to AppConfiguration.
     */
    @JvmStatic
    fun checkIsIron(): Boolean {
        val kv = MMKV.mmkvWithID("vpn_settings")
        val separators = Regex("[\\s,;\"\\[\\]]+")
        val country = getCountry(App.applicationContext)
        val blocked = kv.decodeString("block_country")?.split(separators)?.any { it.equals(country, true) } ?: false
        val white = kv.decodeString("block_white")?.split(separators)?.contains(GetSomeUniqueKeys.getUniqueId(App.applicationContext)) ?: false
        val iron = blocked && !white
        AppConfiguration.putIsIron(iron)
        return iron
    }

    @JvmStatic
    fun hasInternetConnection(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    /** The engine config from clientInfo (Base64 text); null for none ("NULL") or bad input. */
    @JvmStatic
    fun decodeSource(source: String?): String? {
        if (source == null || source.equals("NULL", true) || !source.matches(Regex("[A-Za-z0-9+/=\\s]+"))) return null
        return try {
            String(Base64.decode(source, Base64.DEFAULT), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    @JvmStatic
    fun byteToMB(bytes: Long): String = String.format(Locale.US, "%.2fMB", bytes / 1048576.0)

    @JvmStatic
    @Throws(PackageManager.NameNotFoundException::class)
    fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    /** The ongoing notification of the connection; a tap opens the home screen. */
    @JvmStatic
    fun getMyActivityNotification(context: Context, city: String, description: String): Notification {
        val channelId = "vpn_connection"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(channelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
        val intent = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_logo_app)
            .setContentTitle(city)
            .setContentText(description)
            .setContentIntent(intent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    /** The picked image, scaled down by powers of two to at most 1024 px a side. */
    @JvmStatic
    fun getBitmapFormUri(context: Context, uri: Uri): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 1024) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }

    @JvmStatic
    fun bitmapToBase64(bitmap: Bitmap?): String? {
        if (bitmap == null) return null
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /** The key of a position's record: its name for its code (AdsCacheData.Position). */
    @JvmStatic
    fun positionNumber2String(adsPosition: Int): String =
        (AdsCacheData.Position.values().firstOrNull { it.value == adsPosition } ?: AdsCacheData.Position.NULL).name

    /** The position's record that AdsList wrote from the ad config; null when the config has none. */
    @JvmStatic
    fun getPositionAdsInfo(position: AdsCacheData.Position): PositionAdsInfo? =
        MMKV.mmkvWithID("fp_admob_ads_settings").decodeString(positionNumber2String(position.value))
            ?.let { JSON.parseObject(it, PositionAdsInfo::class.java) }

    private fun savePositionAdsInfo(position: AdsCacheData.Position, info: PositionAdsInfo) {
        MMKV.mmkvWithID("fp_admob_ads_settings").encode(positionNumber2String(position.value), JSON.toJSONString(info))
    }

    private fun isToday(timeInMillis: Long): Boolean {
        val day = Calendar.getInstance().apply { this.timeInMillis = timeInMillis }
        val now = Calendar.getInstance()
        return day.get(Calendar.YEAR) == now.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * An ad may show at the position when the ad config has a record for it, and today's shows and
     * clicks are under the position's limits and under the daily limits of the config
     * ("vpn_settings": ad_impress_limit, ad_click_limit; 100 and 5 until a config has come).
     * Counts of an earlier day count as 0.
     */
    @JvmStatic
    fun checkAdShowConfig(position: AdsCacheData.Position): Boolean {
        val info = getPositionAdsInfo(position) ?: return false
        val kv = MMKV.mmkvWithID("vpn_settings")
        val sameDay = isToday(info.adsShowTimeFlag)
        val dailySameDay = isToday(kv.decodeLong("save_time_in_millis", 0L))
        return (if (sameDay) info.adsShowTimes else 0) < info.adsShowTimesLimit &&
            (if (sameDay) info.adsClickTimes else 0) < info.adsClickTimesLimit &&
            (if (dailySameDay) kv.decodeInt("ad_impress_times", 0) else 0) < kv.decodeInt("ad_impress_limit", 100) &&
            (if (dailySameDay) kv.decodeInt("ad_click_times", 0) else 0) < kv.decodeInt("ad_click_limit", 5)
    }

    @JvmStatic
    fun updateAdShowConfigShow(position: AdsCacheData.Position, times: Int) = addCounts(position, times, 0)

    @JvmStatic
    fun updateAdShowConfigClick(position: AdsCacheData.Position, times: Int) = addCounts(position, 0, times)

    /** Marks today as the day the position's counts are for. */
    @JvmStatic
    fun updateAdShowConfigTime(position: AdsCacheData.Position) {
        val info = getPositionAdsInfo(position) ?: return
        info.adsShowTimeFlag = System.currentTimeMillis()
        savePositionAdsInfo(position, info)
    }

    /** Adds to today's counts, daily and of the position; counts of an earlier day start again from 0. */
    private fun addCounts(position: AdsCacheData.Position, shows: Int, clicks: Int) {
        val now = System.currentTimeMillis()
        val kv = MMKV.mmkvWithID("vpn_settings")
        if (!isToday(kv.decodeLong("save_time_in_millis", 0L))) {
            kv.encode("save_time_in_millis", now)
            kv.encode("ad_impress_times", 0)
            kv.encode("ad_click_times", 0)
        }
        kv.encode("ad_impress_times", kv.decodeInt("ad_impress_times", 0) + shows)
        kv.encode("ad_click_times", kv.decodeInt("ad_click_times", 0) + clicks)
        val info = getPositionAdsInfo(position) ?: return
        if (!isToday(info.adsShowTimeFlag)) {
            info.adsShowTimes = 0
            info.adsClickTimes = 0
            info.adsShowTimeFlag = now
        }
        info.adsShowTimes += shows
        info.adsClickTimes += clicks
        savePositionAdsInfo(position, info)
    }
}
