/*
 * Fetches a VPN client config for the node id stored in the MMKV store "connection_data", and
 * reports connection status back to the server. getConnectFile builds a GET URL and queues a
 * Volley request on a worker thread. Its response listener saves the config text and protocol into
 * MMKV or reports an error. A request-finished listener then reads those values back, decodes them
 * with Utils.decodeSource and hands the result to onDecodeFileFinish. A busy server or a failed
 * request also calls upDateConnectStatus, which sends a status report and calls upDateFinish once
 * that request ends.
 */
package com.fenledex.vpn.repository

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.fenledex.vpn.App
import com.fenledex.vpn.R
import com.fenledex.vpn.api.onDecodeFileFinish
import com.fenledex.vpn.api.onUpDateConnectStatus
import com.fenledex.vpn.utils.AppAPI
import com.fenledex.vpn.utils.GetSomeUniqueKeys
import com.fenledex.vpn.utils.GlobalContent
import com.fenledex.vpn.utils.LocalThreadPools
import com.fenledex.vpn.utils.LogUtils
import com.fenledex.vpn.utils.SingleVolleyRequestQueue
import com.fenledex.vpn.utils.Utils
import com.fenledex.vpn.utils.XStringRequest
import com.google.firebase.analytics.FirebaseAnalytics
import com.tencent.mmkv.MMKV
import java.net.URLEncoder

/**
 * Process-wide singleton reached through getInstance; the private constructor blocks direct
 * creation.
 */
class ConnectRepository private constructor() {

    private val CONNECTLINK = "app/v2/user/connect"
    /**
     * Created on the first request error and reused for every later error event.
     */
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    companion object {
        /**
         * Volatile together with the second null check inside synchronized keeps two racing
         * threads from each building an instance.
         */
        @Volatile
        private var instance: ConnectRepository? = null

        fun getInstance(): ConnectRepository = instance
            ?: synchronized(this) {
                instance ?: ConnectRepository()
                    .also { instance = it }
            }
    }

    /**
     * The type argument is sent as the protocol query value, and the outcome arrives through
     * fileStatus.onFinish.
     */
    fun getConnectFile(context: Context, type: Int, fileStatus: onDecodeFileFinish) {
        val mmkv: MMKV = MMKV.mmkvWithID("connection_data")
        // "NULL" is the default when no node id has been stored, so the check below treats it as
        // missing.
        val id: String? = mmkv.decodeString("id", "NULL")
        var link: String = AppAPI.API + "app/v2/vpn/clientInfo"
        // With no node id no request is made; LINKERROR is reported only while online, so an
        // offline caller gets no callback at all.
        if (link.equals("NULL", ignoreCase = true) || id == null || id == "NULL") {
            if (Utils.hasInternetConnection(context)) {
                fileStatus.onFinish(null, null, onDecodeFileFinish.STATUS.LINKERROR)
            }
            return
        }
        // Picks the query separator; if the base URL were "x?a=1", the parameters would follow "&"
        // rather than a second "?".
        link = if (link.contains("?")) {
            link + "&appId=10081&deviceId=" + GetSomeUniqueKeys.getUniqueId(
                context
            ) + "&protocol=" + type + "&nodeId=" + id
        } else {
            link + "?appId=10081&deviceId=" + GetSomeUniqueKeys.getUniqueId(
                context
            ) + "&protocol=" + type + "&nodeId=" + id
        }
        // The request is built and queued on the shared thread pool, off the caller's thread.
        LocalThreadPools.getInstance(context).execute {
            // Set once an error has been reported, so the finished listener sends no second outcome.
            var reported = false
            val stringRequest: XStringRequest = object : XStringRequest(Request.Method.GET,
                link, Response.Listener { response ->
                    LogUtils.d("LINK_JSON", response)
                    val mmkv: MMKV = MMKV.mmkvWithID("connection_data")
                    // Drops any earlier file before parsing. A non-200 reply then leaves "file"
                    // absent, and the finished listener reports FILENULLERROR instead of an old
                    // config.
                    mmkv.removeValueForKey("file")
                    //decode response message
                    val jsonObject: JSONObject? = try { JSON.parseObject(response) } catch (e: Exception) { null }
                    // Unparseable text becomes null here, and JSONERROR is reported with reported
                    // set so the finished listener stays silent.
                    if (jsonObject == null) {
                        reported = true
                        fileStatus.onFinish(null, null, onDecodeFileFinish.STATUS.JSONERROR)
                        return@Listener
                    }
                    val status_code: String? = jsonObject.getString("status")
                    // The comparison ignores case, and a missing status string simply fails to
                    // match; the busy report uses a completion callback that does nothing.
                    if (GlobalContent.SERVER_BUSY.equals(status_code, ignoreCase = true)) {
                        upDateConnectStatus(context,
                            3,
                            "SERVER_BUSY",
                            object : onUpDateConnectStatus {
                                override fun upDateFinish() {}
                            })
                        reported = true
                        fileStatus.onFinish(null, null, onDecodeFileFinish.STATUS.BUSYERROR)
                        return@Listener
                    }
                    // On "200", "data" holds a nested JSON string that must be parsed a second
                    // time. Any other status stores nothing, so the finished listener later reads
                    // its defaults.
                    if ("200".equals(status_code, ignoreCase = true)) {
                        try {
                            val data_object: JSONObject =
                                JSON.parseObject(jsonObject.getString("data"))
                            val proxy_type_from_server: Int =
                                data_object.getIntValue("protocol")
                            val file_content: String =
                                data_object.getString("clientInfo")
                            // Both values are read back by the finished listener under these same
                            // keys.
                            mmkv.encode("file", file_content)
                            //encode the server type
                            mmkv.encode("proxy_type_from_server", proxy_type_from_server)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            reported = true
                            fileStatus.onFinish(null, null, onDecodeFileFinish.STATUS.JSONERROR)
                        }
                    }
                }, Response.ErrorListener { error ->
                    upDateConnectStatus(context,
                        3,
                        "Get_File_Error_$error",
                        object : onUpDateConnectStatus {
                            override fun upDateFinish() {}
                        })
                    // Logs an analytics event carrying the device id and the Volley error text.
                    val params = Bundle()
                    params.putString("device_id", App.device_id)
                    params.putString("exception", "WA3$error")
                    if (mFirebaseAnalytics == null) mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
                    mFirebaseAnalytics?.logEvent("app_param_error", params)
                    reported = true
                    fileStatus.onFinish(null, null, onDecodeFileFinish.STATUS.JSONERROR)
                }) {
                // Every attempt sends the headers built by GetSomeUniqueKeys.getHead.
                override fun getHeaders(): Map<String, String> {
                    return GetSomeUniqueKeys.getHead()
                }
            }
            // Uses a 2500 ms timeout, 0 retries and a backoff multiplier of 1, so the request is
            // tried only once.
            stringRequest.retryPolicy = DefaultRetryPolicy(2500, 0, 1f)
            SingleVolleyRequestQueue.getInstance(context).addToRequestQueue(stringRequest)
            // Volley calls this after the response or error listener has run, and it reports the
            // outcome only when they reported none. It is registered on the shared queue, only
            // this request is matched, and it is removed once that request has finished.
            val queue = SingleVolleyRequestQueue.getInstance(context).requestQueue
            queue.addRequestFinishedListener(object : RequestQueue.RequestFinishedListener<Any?> {
                override fun onRequestFinished(request: Request<Any?>) {
                    if (request == stringRequest) {
                        // Removal is posted to the main looper rather than done inline, so the
                        // listener list is not changed while Volley is still walking it to deliver
                        // this callback.
                        Handler(Looper.getMainLooper()).post { queue.removeRequestFinishedListener(this) }
                        if (reported) return
                        // When offline, FILENULLERROR is reported without reading the store.
                        if (Utils.hasInternetConnection(context)) {
                            val mmkv = MMKV.mmkvWithID("connection_data")
                            // Falls back to "NULL" when no file was stored, for example after a
                            // non-200 reply.
                            val file: String? =
                                mmkv.getString("file", "NULL")
                            //get the server type
                            val proxy_type_from_server: Int =
                                mmkv.getInt("proxy_type_from_server", -1)
                            val finalFile: String? = Utils.decodeSource(file)
                            LogUtils.d("File_OP_CONFIG", finalFile)
                            // A null decode result becomes FILENULLERROR; otherwise the caller
                            // gets the protocol and the decoded text with SUCCESS.
                            fileStatus.onFinish(
                                proxy_type_from_server,
                                finalFile,
                                if (finalFile == null) onDecodeFileFinish.STATUS.FILENULLERROR else onDecodeFileFinish.STATUS.SUCCESS
                            )
                        } else {
                            fileStatus.onFinish(
                                null,
                                null,
                                onDecodeFileFinish.STATUS.FILENULLERROR
                            )
                        }
                    }
                }
            })
        }
    }

    /**
     * Sends one status report for the current node; the type and failureReason are passed through
     * as query values.
     */
    fun upDateConnectStatus(
        context: Context,
        type: Int,
        failureReason: String,
        status: onUpDateConnectStatus
    ) {
        // The stored ids are read on the caller's thread before the work moves to the pool; "NULL"
        // is sent when any of them is missing.
        val mmkv = MMKV.mmkvWithID("connection_data")
        val id = mmkv.decodeString("id", "NULL")
        val server_id = mmkv.decodeString("server_id", "NULL")
        val wg_address = mmkv.decodeString("wg_address", "NULL")
        LocalThreadPools.getInstance(context).execute {
            val deviceId = GetSomeUniqueKeys.getUniqueId(context)
            // Only failureReason is URL-encoded, so spaces and "&" in error text cannot break the
            // query; "a b" is sent as "a+b". The other values are inserted as they are.
            var link =
                (AppAPI.API + CONNECTLINK + "?appId=10081" + "&deviceId=" + deviceId + "&nodeId=" + id + "&versionName=" + context
                    .getString(R.string.app_name_for_data) + "/1.1.6" + "&serverId=" + server_id + "&status=" + type + "&failureReason=" + URLEncoder.encode(failureReason, "UTF-8"))
            // The virtualIp parameter is appended only when App.agreement equals 2.
            if (App.agreement == 2) {
                link += "&virtualIp=$wg_address"
            }
            LogUtils.d("upDateConnectStatus", link)
            val stringRequest = object : XStringRequest(Request.Method.GET,
                link, Response.Listener { response ->
                    LogUtils.d(
                        "upDateConnectStatus",
                        "$response------$type"
                    )
                }, Response.ErrorListener { error ->
                    LogUtils.d(
                        "upDateConnectStatus", "----$error"
                    )
                }) {
                override fun getHeaders(): Map<String, String> {
                    return GetSomeUniqueKeys.getHead()
                }
            }
            stringRequest.retryPolicy = DefaultRetryPolicy(2500, 0, 1f)
            SingleVolleyRequestQueue.getInstance(context).addToRequestQueue(stringRequest)
            val queue = SingleVolleyRequestQueue.getInstance(context).requestQueue
            queue.addRequestFinishedListener(object : RequestQueue.RequestFinishedListener<Any?> {
                override fun onRequestFinished(request: Request<Any?>) {
                    // Matches this exact request object by identity, because the listener sits on
                    // the shared queue and sees every request.
                    if (request === stringRequest) {
                        // Fires once this request ends, on success or error alike; then the
                        // listener is removed.
                        Handler(Looper.getMainLooper()).post { queue.removeRequestFinishedListener(this) }
                        // Called once the request ends, whether it succeeded or failed, so callers
                        // learn only that the report finished and not its result.
                        status.upDateFinish()
                    }
                }
            })
        }
    }
}
