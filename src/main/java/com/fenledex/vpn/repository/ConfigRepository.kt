/*
 * Fetches remote settings for the app and stores them where other code reads them: location data
 * for an IP, an access token, the ads list, general config, and a one-time upload of device
 * identifiers. Every public method hands its work to the LocalThreadPools executor and queues a
 * Volley request with headers from GetSomeUniqueKeys.getHead. Results come back through listener
 * callbacks, not return values. The ads list goes to AdsCacheData and AdsGetConfigStatus, general
 * settings go to the vpn_settings MMKV store and AppConfiguration, and device IDs go to the
 * vpn_unique_ids MMKV store. updateIds is the way into the private uploadInfo, whose sent state
 * lives in both the static AdsCacheData.VPN_UPLOAD_TAG and a persisted MMKV flag.
 */
package com.fenledex.vpn.repository

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import com.alibaba.fastjson.JSON
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.fenledex.vpn.App
import com.fenledex.vpn.BuildConfig
import com.fenledex.vpn.adapter.AdsGetConfigStatus
import com.fenledex.vpn.api.AdsConfigListener
import com.fenledex.vpn.api.LocalInfoListenerInterface
import com.fenledex.vpn.api.TKInfoListenerInterface
import com.fenledex.vpn.dao.AdsInfo
import com.fenledex.vpn.dao.LocalInfoBean
import com.fenledex.vpn.data.AdsCacheData
import com.fenledex.vpn.utils.ACache
import com.fenledex.vpn.utils.AppAPI
import com.fenledex.vpn.utils.AppConfiguration
import com.fenledex.vpn.utils.GetSomeUniqueKeys
import com.fenledex.vpn.utils.LocalThreadPools
import com.fenledex.vpn.utils.LogUtils
import com.fenledex.vpn.utils.SingleVolleyRequestQueue
import com.fenledex.vpn.utils.Utils
import com.fenledex.vpn.utils.XJsonObjectRequest
import com.fenledex.vpn.utils.XStringRequest
import com.tencent.mmkv.MMKV
import org.json.JSONObject

/**
 * Obtained only through getInstance in the companion. The single field is the Context, which every
 * method uses for the thread pool, the request queue, ACache and system settings.
 */
class ConfigRepository private constructor(private val context: Context) {

    /** 网络获取IP信息
     * @param ip 用户IP
     * @param localInfoListener 监听器
     */
    fun getLocalInfo(ip: String, localInfoListener: LocalInfoListenerInterface) {
        // 使用单例线程池来获取IP信息
        LocalThreadPools.getInstance(context).execute {
            // The ip is appended unencoded as the final path segment after app/v2/ip/get/, so the
            // address travels in the URL and not in a query parameter or body.
            val LOCAL_INFO_URL = AppAPI.API + "app/v2/ip/get" + "/" + ip
            val responseListener =
                Response.Listener<String> { response ->
                    try {
                        val json = JSON.parseObject(response)
                        // A status other than 200, or a reply that fails to parse, ends in onFailed.
                        if (json.getInteger("status") == 200) {
                            val data = json.getJSONObject("data")
                            // fastjson returns null for a missing key, and assigning that to a
                            // non-null String or Float throws. A reply lacking any of these five
                            // fields therefore also ends in onFailed through the catch below.
                            val countryCode: String = data.getString("countryCode")
                            val country: String = data.getString("country")
                            val city: String = data.getString("city")
                            val lat: Float = data.getFloat("lat")
                            val lon: Float = data.getFloat("lon")
                            // The query and regionName values go straight from the reply into the
                            // bean, without the non-null assignments used for the other five
                            // fields.
                            localInfoListener.localInfoSuccess(
                                LocalInfoBean(
                                    countryCode, country, city, lat, lon, data.getString("query"), data.getString("regionName")
                                )
                            )
                        } else {
                            localInfoListener.onFailed()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        localInfoListener.onFailed()
                    }
                }
            // Volley错误回调
            val errorListener = Response.ErrorListener { error -> localInfoListener.onFailed() }
            // The anonymous subclass exists only to override getHeaders. The call then carries the
            // same header map as the other XStringRequest and XJsonObjectRequest calls in this
            // class.
            val stringRequest: XStringRequest =
                object : XStringRequest(
                    Request.Method.GET, LOCAL_INFO_URL,
                    responseListener,
                    errorListener
                ) {
                    override fun getHeaders(): MutableMap<String, String> {
                        return GetSomeUniqueKeys.getHead()
                    }
                }

            // A second lookup against the public api.ip.sb geoip service, keyed by the same ip.
            // Its reply is flat, with snake_case keys such as country_code, and it has no status
            // or data wrapper.
            val LOCAL_INFO_URL_BACK = "https://api.ip.sb/geoip/$ip"
            val responseListener_back =
                Response.Listener<String> { response ->
                    try {
                        val json = JSON.parseObject(response)
                        // A missing field makes the String assignment or toFloat throw, which moves
                        // to the second attempt. If that also throws, or the reply is not JSON,
                        // localInfoListener gets onFailed.
                        try {
                            val countryCode: String = json.getString("country_code")
                            val country: String = json.getString("country")
                            val city: String = json.getString("city")
                            // The coordinates are read as text and converted. For example, "51.5"
                            // becomes 51.5f, while a non-numeric value makes toFloat throw
                            // NumberFormatException.
                            val lat: Float = json.getString("latitude").toFloat()
                            val lon: Float = json.getString("longitude").toFloat()
                            // This uses the five-argument form of LocalInfoBean, so no address or
                            // region from this reply is passed on.
                            localInfoListener.localInfoSuccess(
                                LocalInfoBean(
                                    countryCode, country, city, lat, lon
                                )
                            )
                        } catch (e: Exception) {
                            val countryCode: String = json.getString("country_code")
                            val country: String = json.getString("country")
                            val city: String = json.getString("city")
                            val lat: Float = json.getString("latitude").toFloat()
                            val lon: Float = json.getString("longitude").toFloat()
                            localInfoListener.localInfoSuccess(
                                LocalInfoBean(
                                    countryCode, country, city, lat, lon
                                )
                            )
                        }
                    } catch (e: Exception) {
                        localInfoListener.onFailed()
                    }
                }
            // A failure here is logged and reported as onFailed.
            val errorListener_back =
                Response.ErrorListener { e ->
                    LogUtils.d("LOCAL_INFO_ERROR", e.message + "")
                    localInfoListener.onFailed()
                }
            val stringRequest_back: StringRequest =
                StringRequest(Request.Method.GET, LOCAL_INFO_URL_BACK, responseListener_back, errorListener_back)
            // The request goes through addToRequestQueueForToken, the same entry point getToken
            // uses. The ads, config and upload requests use addToRequestQueue instead.
            SingleVolleyRequestQueue.getInstance(context).addToRequestQueueForToken(stringRequest)
        }
    }

    /** 用来获取接口调用授权的
     * @param tkInfoListenerInterface
     */
    fun getToken(tkInfoListenerInterface: TKInfoListenerInterface?) {
        // 使用单例线程池来获取token
        LocalThreadPools.getInstance(context).execute {
            val TOKEN_URL = AppAPI.API + "/app/v2/accessToken/get"
            // The token is the "data" string of the reply. A missing key yields null, which
            // reaches the listener just as a failure would.
            val responseListener =
                Response.Listener<String> { response ->
                    // A reply that is not JSON counts as no token, as an error does.
                    try {
                        tkInfoListenerInterface?.getTKInfo(JSON.parseObject(response).getString("data"))
                    } catch (e: Exception) {
                        tkInfoListenerInterface?.getTKInfo(null)
                    }
                }
            // Any Volley error reports null, including a timeout after the retries set below.
            // Callers must therefore treat null as no token, and with a null listener every path
            // here does nothing.
            val errorListener =
                Response.ErrorListener { _ -> tkInfoListenerInterface?.getTKInfo(null) }
            //声明发送请求
            val stringRequest: XStringRequest =
                object : XStringRequest(
                    Request.Method.GET, TOKEN_URL,
                    responseListener,
                    errorListener
                ) {
                    override fun getHeaders(): MutableMap<String, String> {
                        return GetSomeUniqueKeys.getHead()
                    }
                }.apply {
                    // Volley's DefaultRetryPolicy adds timeout times multiplier to the timeout on
                    // each retry. A multiplier of 1.0 therefore doubles it: 2500, 5000, 10000 and
                    // 20000 ms over one try plus three retries, up to about 37.5 s in total.
                    setRetryPolicy(DefaultRetryPolicy(2500, 3, 1.0f))
                }
            SingleVolleyRequestQueue.getInstance(context).addToRequestQueueForToken(stringRequest)
        }
    }

    /**
     * The lock covers only the check and the hand-off to the pool. The cache read and the network
     * request run later on a pool thread, outside the lock.
     */
    @Synchronized
    fun getAdsConfig() {
        // In a debug build this check is skipped and the ads config is fetched. Otherwise the ads
        // list is set to empty and the state is still reported as SUCCESS if getIsIron is true,
        // checkFromGP is false or getIsFromFB is false. Listeners then go on with no ads instead
        // of waiting.
        if (BuildConfig.BUILD_TYPE != "debug" && (AppConfiguration.getIsIron() || !Utils.checkFromGP() || !AppConfiguration.getIsFromFB())) {
            AdsCacheData.adsInfoList = ArrayList()
            AdsGetConfigStatus.updateState(AdsConfigListener.State.SUCCESS)
        } else {
            // 使用单例线程池来请求广告配置
            LocalThreadPools.getInstance(context).execute {
                // A cached copy of the full server reply under fast_pro_ads_config is tried first.
                // The network is asked only when no cached copy is found.
                val aCache = ACache.get(context)
                val ads_info = aCache.getAsString("fast_pro_ads_config")
                if (ads_info != null) {
                    try {
                        LogUtils.d("ADS_INFO_CACHE", ads_info)
                        val json_update = JSON.parseObject(ads_info)
                        val status = json_update.getInteger("status")
                        // If the cached reply lacks status 200 or fails to parse, nothing is
                        // updated. No request is made either, because the else branch below runs
                        // only when the cache returns null.
                        if (status != null && status == 200) {
                            val ads_info_json =
                                JSON.parseObject(json_update.getString("data"))
                            val ads_json = ads_info_json.getString("ads")
                            val adsPlatform = ads_info_json.getIntValue("adsPlatform")
                            // The ads array text is saved through AppConfiguration and also parsed
                            // into AdsInfo objects. The resulting list is copied into a new
                            // ArrayList before AdsCacheData gets it.
                            AppConfiguration.putAdsInfoJson(App.applicationContext, ads_json)
                            val list = JSON.parseArray(ads_json, AdsInfo::class.java)
                            AdsCacheData.adsInfoList = ArrayList(list)
                            // adsInfoList is assigned before the state change, so a listener
                            // reacting to SUCCESS reads the list just parsed.
                            AdsGetConfigStatus.updateState(AdsConfigListener.State.SUCCESS)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    // The URL carries appId 10081, the device's unique id and, from the next line,
                    // adsPlatform=-1. This gives API +
                    // app/v2/ad/list?appId=10081&deviceId=<id>&adsPlatform=-1.
                    var requestUrl_update =
                        (AppAPI.API + "app/v2/ad/list" + "?appId=" + "10081" + "&deviceId=" + GetSomeUniqueKeys.getUniqueId(
                            context
                        ))
                    requestUrl_update = requestUrl_update + "&adsPlatform=" + "-1"
                    val responseListener_update: Response.Listener<String> =
                        object : Response.Listener<String> {
                            override fun onResponse(response: String) {
                                try {
                                    Log.d("ADS_INFO_JSON", "--$response")
                                    val json_update = JSON.parseObject(response)
                                    val status = json_update.getInteger("status")
                                    if (status != null && status == 200) {
                                        val ads_info_json =
                                            JSON.parseObject(json_update.getString("data"))
                                        val ads_json = ads_info_json.getString("ads")
                                        val adsPlatform = ads_info_json.getIntValue("adsPlatform")
                                        // A null or empty ads string stops here: nothing is
                                        // cached, stored or published, and the state stays as it
                                        // was.
                                        if (ads_json != null && ads_json.isNotEmpty()) {
                                            val aCache = ACache.get(context)
                                            AppConfiguration.putAdsInfoJson(
                                                App.applicationContext,
                                                ads_json
                                            )
                                            val list = JSON.parseArray(ads_json, AdsInfo::class.java)
                                            // The whole reply is cached, not only the ads array,
                                            // because the cache branch above parses it again from
                                            // status and data in the same way. The put comes after
                                            // parseArray, so a reply whose ads array cannot be
                                            // parsed throws first and is never cached.
                                            aCache.put(
                                                "fast_pro_ads_config",
                                                response,
                                                3600
                                            )
                                            AdsCacheData.adsInfoList = ArrayList(list)
                                            AdsGetConfigStatus.updateState(AdsConfigListener.State.SUCCESS)
                                        }
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    // On a network failure nothing runs, so the ads list and AdsGetConfigStatus
                    // are left as they were.
                    val errorListener_update =
                        Response.ErrorListener { }
                    val stringRequest_update: XStringRequest = object :
                        XStringRequest(
                            Request.Method.GET, requestUrl_update,
                            responseListener_update,
                            errorListener_update
                        ) {
                        override fun getHeaders(): MutableMap<String, String> {
                            return GetSomeUniqueKeys.getHead()
                        }
                    }
                    SingleVolleyRequestQueue.getInstance(context)
                        .addToRequestQueue(stringRequest_update)
                }
            }
        }
    }

    /**
     * Reads three identifiers and the country code on a pool thread, saves the identifiers in the
     * vpn_unique_ids MMKV store and hands them all to uploadInfo.
     */
    fun updateIds() {
        // 使用单例线程池来管理线程
        LocalThreadPools.getInstance(context).execute {
            try {
                val unique_id: String = GetSomeUniqueKeys.getUniqueId(context)
                val android_id = Settings.System.getString(
                    context.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
                // getGoogleAdId is called on this worker thread. If this or any other step in the
                // block throws, the catch below repeats the work with N/A in place of the ad id.
                val google_ad_id: String = GetSomeUniqueKeys.getGoogleAdId(context)
                // 国家缩写
                val country = Utils.getCountry(context)
                val kv = MMKV.mmkvWithID("vpn_unique_ids")
                kv.putString("google_ad_id", google_ad_id)
                kv.putString("unique_id", unique_id)
                kv.putString("android_id", android_id)

                // 开始调取接口写入数据
                uploadInfo(google_ad_id, android_id, unique_id, country)
            } catch (e: Exception) {
                e.printStackTrace()
                val unique_id: String = GetSomeUniqueKeys.getUniqueId(context)
                val android_id = Settings.System.getString(
                    context.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
                // 国家缩写
                val country = Utils.getCountry(context)
                val kv = MMKV.mmkvWithID("vpn_unique_ids")
                // N/A is the marker both stored and uploaded when the block above failed, in place
                // of a real ad id.
                kv.putString("google_ad_id", "N/A")
                kv.putString("unique_id", unique_id)
                kv.putString("android_id", android_id)

                // 开始调取接口写入数据
                uploadInfo("N/A", android_id, unique_id, country)
            }
        }
    }

    /**
     * Posts the device identifiers to app/v2/user/install. It sends only while the persisted
     * vpn_upload_tag flag is true and writes it false after a success, so the post is made at most
     * until one success.
     */
    private fun uploadInfo(
        googleAdsId: String,
        androidId: String,
        uniqueId: String,
        country: String
    ) {
        // This runs as its own pool task, even though updateIds already calls it from a pool
        // thread.
        LocalThreadPools.getInstance(context).execute {
            val map = HashMap<String, String>()
            map["googleAdsId"] = googleAdsId
            map["deviceId"] = uniqueId
            map["androidId"] = androidId
            map["region"] = country
            map["appId"] = "10081"
            // Joins model, release and SDK level with bars. For example, model X on release 13
            // with SDK 33 gives X|Android-13|33.
            map["systemVersion"] =
                Build.MODEL + "|" + "Android-" + Build.VERSION.RELEASE + "|" + Build.VERSION.SDK_INT
            // JSONObject(map) turns the map into a flat JSON body of six string fields, which is
            // the POST payload.
            val obj = JSONObject(map)
            LogUtils.d("IDSUP", obj.toString())
            val JSON_URL = AppAPI.API + "app/v2/user/install"
            val jsonRequest: XJsonObjectRequest =
                object : XJsonObjectRequest(Request.Method.POST, JSON_URL, obj, Response.Listener<JSONObject> {
                    // Volley runs this listener, or the error listener below, before it notifies
                    // the RequestFinishedListeners. The static flag read in onRequestFinished
                    // therefore already holds this request's outcome.
                    AdsCacheData.VPN_UPLOAD_TAG = false
                }, Response.ErrorListener {
                    AdsCacheData.VPN_UPLOAD_TAG = true
                }) {
                    override fun getHeaders(): MutableMap<String, String> {
                        return GetSomeUniqueKeys.getHead()
                    }
                }
            // The flag defaults to true, so with nothing stored the request is sent. Once it is
            // written false, no later call sends the request again.
            val kv = MMKV.defaultMMKV()
            val vpn_upload_tag = kv.decodeBool("vpn_upload_tag", true)
            if (vpn_upload_tag) {
                SingleVolleyRequestQueue.getInstance(context).addToRequestQueue(jsonRequest)
                // RequestFinishedListener fires after success and after error alike. The flag is
                // cleared only after a success, so a failed upload is retried on a later run.
                val queue = SingleVolleyRequestQueue.getInstance(context).requestQueue
                queue.addRequestFinishedListener(
                    object : RequestQueue.RequestFinishedListener<Any> {
                        override fun onRequestFinished(request: Request<Any>) {
                            // The queue is shared, so this listener is also notified for every
                            // other request that finishes on it. The identity check makes it act
                            // only on the upload.
                            if (request === jsonRequest) {
                                if (!AdsCacheData.VPN_UPLOAD_TAG) kv.encode("vpn_upload_tag", false)
                                // Volley is still going through its listeners: drop this one after.
                                Handler(Looper.getMainLooper()).post { queue.removeRequestFinishedListener(this) }
                            }
                        }
                    })
            }
        }
    }

    /**
     * Downloads the app config and copies its fields into the vpn_settings MMKV store and
     * AppConfiguration. On a network error the last saved reply is applied instead.
     */
    fun getConfig() {
        // 使用单例线程池来请求配置
        LocalThreadPools.getInstance(context).execute {
            val DOWNLOAD_CONFIG = (AppAPI.API + "app/v2/appProduct/cfg" + "?appId=" + "10081" + "&deviceId=" + GetSomeUniqueKeys.getUniqueId(
                context
            ))
            val responseListener: Response.Listener<String> = object : Response.Listener<String> {
                override fun onResponse(response: String) {
                    try {
                        LogUtils.d("CONFIG_JSON", response)
                        val kv = MMKV.mmkvWithID("vpn_settings")
                        val json = JSON.parseObject(response)
                        val status = json.getInteger("status")
                        if (status != null && status == 200) {
                            // The raw reply is saved before any field is read, so the error
                            // listener can apply it later. It stays saved even if a read below
                            // throws.
                            AppConfiguration.putConfigJson(response)
                            val config_info = JSON.parseObject(json.getString("data"))
                            val disable_country = config_info.getString("disableCountries")
                            val white_list = config_info.getString("deviceWhiteList")
                            // fastjson's getIntValue gives 0 for a missing key, so an absent limit
                            // or time is stored as 0.
                            val userDailyMaxAdsClickNum =
                                config_info.getIntValue("userDailyMaxAdsClickNum")
                            val userDailyMaxAdsShowNum =
                                config_info.getIntValue("userDailyMaxAdsShowNum")
                            val autoDisconnectMinute =
                                config_info.getIntValue("autoDisconnectMinute")
                            val localProxy = config_info.getIntValue("localProxy")
                            val fbInterButton = config_info.getIntValue("fbInterButton")
                            val bannerRefreshTime = config_info.getIntValue("bannerRefreshTime")
                            kv.encode("auto_refresh_ads_time", bannerRefreshTime)
                            kv.encode("ad_click_limit", userDailyMaxAdsClickNum)
                            kv.encode("ad_impress_limit", userDailyMaxAdsShowNum)
                            kv.encode("block_country", disable_country)
                            kv.encode("block_white", white_list)
                            kv.encode("auto_disconnect_time", autoDisconnectMinute)
                            // Only a localProxy of 1 turns filtering on. A value of 0 or 2, or a
                            // missing key, gives false.
                            AppConfiguration.putFilterFlow(localProxy == 1)
                            // An fbInterButton of 0, which is also the result for a missing key,
                            // gives false. Any other number, such as 2, gives true.
                            if (fbInterButton == 0) {
                                AppConfiguration.putFBCloseButton(false)
                            } else {
                                AppConfiguration.putFBCloseButton(true)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // 请求失败时使用本地保存的配置
            val errorListener = Response.ErrorListener {
                // The saved text is compared with NULL ignoring case, so stored text of NULL or
                // null is treated as having no saved config.
                val configJson = AppConfiguration.configJson
                if (!"NULL".equals(configJson, ignoreCase = true)) {
                    try {
                        val kv = MMKV.mmkvWithID("vpn_settings")
                        val json = JSON.parseObject(configJson)
                        val status = json.getInteger("status")
                        // This copies the same fields as the success branch from the saved reply,
                        // which is not saved again here.
                        if (status != null && status == 200) {
                            val config_info = JSON.parseObject(json.getString("data"))
                            val disable_country = config_info.getString("disableCountries")
                            val white_list = config_info.getString("deviceWhiteList")
                            val userDailyMaxAdsClickNum =
                                config_info.getIntValue("userDailyMaxAdsClickNum")
                            val userDailyMaxAdsShowNum =
                                config_info.getIntValue("userDailyMaxAdsShowNum")
                            val fbInterButton = config_info.getIntValue("fbInterButton")
                            val localProxy = config_info.getIntValue("localProxy")
                            AppConfiguration.putFilterFlow(localProxy == 1)
                            val bannerRefreshTime = config_info.getIntValue("bannerRefreshTime")
                            kv.encode("auto_refresh_ads_time", bannerRefreshTime)
                            kv.encode("ad_click_limit", userDailyMaxAdsClickNum)
                            kv.encode("ad_impress_limit", userDailyMaxAdsShowNum)
                            kv.encode("block_country", disable_country)
                            kv.encode("block_white", white_list)
                            if (fbInterButton == 0) {
                                AppConfiguration.putFBCloseButton(false)
                            } else {
                                AppConfiguration.putFBCloseButton(true)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            val stringRequest: XStringRequest =
                object : XStringRequest(
                    Request.Method.GET, DOWNLOAD_CONFIG,
                    responseListener,
                    errorListener
                ) {
                    override fun getHeaders(): MutableMap<String, String> {
                        return GetSomeUniqueKeys.getHead()
                    }
                }
            // Through addToRequestQueue the result reaches one of the two listeners above when
            // Volley delivers it.
            SingleVolleyRequestQueue.getInstance(context).addToRequestQueue(stringRequest)
        }
    }

    companion object {
        @Volatile
        private var instance: ConfigRepository? = null
        /**
         * The Context from the first call is kept for the life of the instance, and any Context
         * passed later is ignored.
         */
        fun getInstance(context: Context): ConfigRepository {
            return instance ?: synchronized(this) {
                instance ?: ConfigRepository(context).also { instance = it }
            }
        }
    }
}
