/*
 * Loads the VPN node list from the server while the splash screen is up, caches the raw reply, and
 * saves one chosen node into the MMKV store "connection_data" for later connection code.
 * initAppConfig first starts the repository config load, then sends a single Volley GET whose
 * listener parses the JSON, picks a node matching the saved "id", and writes that node's fields
 * under fixed keys. The parent and child branches write the same key set, so readers see one shape
 * either way. The caller learns the outcome only through the onInitAppConfigFinish callback, and
 * the helper methods supply localized display names for that write.
 */
package com.fenledex.vpn.viewmodel

import android.app.Activity
import androidx.lifecycle.ViewModel
import com.alibaba.fastjson.JSON
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.fenledex.vpn.App
import com.fenledex.vpn.R
import com.fenledex.vpn.admob.AdLoader
import com.fenledex.vpn.api.onInitAppConfigFinish
import com.fenledex.vpn.dao.AdsInfo
import com.fenledex.vpn.dao.ServerInfo
import com.fenledex.vpn.data.AdsCacheData
import com.fenledex.vpn.repository.AdsRepository
import com.fenledex.vpn.repository.ConfigRepository
import com.fenledex.vpn.repository.ConnectRepository
import com.fenledex.vpn.ui.activity.MainActivity
import com.fenledex.vpn.utils.ACache
import com.fenledex.vpn.utils.AppAPI
import com.fenledex.vpn.utils.AppConfiguration
import com.fenledex.vpn.utils.GetSomeUniqueKeys
import com.fenledex.vpn.utils.LanguageUtils
import com.fenledex.vpn.utils.LogUtils
import com.fenledex.vpn.utils.SingleVolleyRequestQueue
import com.fenledex.vpn.utils.Utils
import com.fenledex.vpn.utils.XStringRequest
import com.tencent.mmkv.MMKV
import per.goweii.anylayer.AnyLayer
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Locale

public class SplashModel(
    private val context: Activity,
    private val connectRepository: ConnectRepository,
    private val adsRepository: AdsRepository,
    private val configRepository: ConfigRepository
) : ViewModel() {

    private val adSplashAdslist = ArrayList<AdsInfo>()
    private var requestAdIndexInSplash = 0
    /**
     * Index of the chosen top-level node in serverInfoList; it persists between initAppConfig
     * calls on the same instance.
     */
    private var index = 0
    /**
     * Index of the chosen child inside the chosen node; like index, it keeps its old value when no
     * child matches.
     */
    private var index_child = 0
    private val adLoadManager = AdLoader.getInstance()

    companion object {

        // Held in the companion, so every SplashModel instance shares this one mutable string.
        var connectTimes = "00:00:00"

    }

    /**
     * Filled only by a successful initAppConfig response; stays null until then and after any
     * failed parse.
     */
    public var serverInfoList: List<ServerInfo>? = null


    /**
     * Posts to the UI thread so callers on any thread can show the toast; the toast sits 300 above
     * the bottom.
     */
    public fun showToast(activity: Activity, duration: Long, message: Int) {
        activity.runOnUiThread {
            AnyLayer.toast(activity).duration(duration).marginBottom(300)
                .message(message).show()
        }
    }


    /**
     * Every path of the request ends in exactly one listener.onFinish call, either SUCCESS or
     * ERROR.
     */
    public fun initAppConfig(listener: onInitAppConfigFinish) {
        // Starts the repository config load before the node request; nothing here waits for it to
        // finish.
        this.initConfig()
        // "10081" is sent only when checkFromGP() is true and getIsIron() is false; every other
        // combination sends "10022".
        val appId = if (Utils.checkFromGP() && !AppConfiguration.getIsIron()) "10081" else "10022"

        val url =
            AppAPI.API + "app/v2/vpsNode/list?appId=" + appId + "&deviceId=" + GetSomeUniqueKeys.getUniqueId(
                context
            )

        val stringRequest = object : XStringRequest(Method.GET,
            url,
            Response.Listener { response ->
                LogUtils.d("PEERSINFO_JSON", response)
                var peersInfo: String = response
                try {
                    // Kotlin's toByteArray encodes as UTF-8 by default, so this decodes the same
                    // text back; if it throws, peersInfo keeps the raw response.
                    peersInfo = String(response.toByteArray(), Charset.forName("UTF-8"))
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                try {
                    LogUtils.d("PEERSINFO_JSON", peersInfo)
                    val resultJson = JSON.parseObject(peersInfo)

                    val status: Int? = resultJson.getInteger("status")
                    // getInteger yields null when status is absent. A missing or non-200 status
                    // skips every write and reports ERROR.
                    if (status != null && status == 200) {
                        val aCache =
                            ACache.get(App.applicationContext)
                        // Stores the raw response rather than the re-decoded peersInfo, with a
                        // lifetime argument of 5 * 60.
                        aCache.put("save_last_time_peers_info_json", response, 5 * 60)
                        serverInfoList = JSON.parseArray(
                            resultJson.getString("data"),
                            ServerInfo::class.java
                        )

                        // A separate list holding the same ServerInfo objects; the parent branch
                        // below reads id and serverId through it.
                        AdsCacheData.peersInfoList = ArrayList(serverInfoList!!)
                        // "NULL" is returned when nothing was saved yet, which matches no node, so
                        // selection falls back to the current index.
                        val serviceID = MMKV.mmkvWithID("connection_data").getString("id", "NULL")

                        // The last node whose id, or one of whose children's ids, equals the saved id wins. If none matches,
                        // including the "NULL" default, index keeps its earlier value: 0 on a
                        // fresh instance, otherwise the previous selection.
                        for (i in 0..serverInfoList!!.size - 1) {
                            if (serverInfoList!!.get(i).id.equals(serviceID) || serverInfoList!!.get(i).childrenNode.any { it.id.equals(serviceID) }) {
                                index = i
                            }
                        }

                        // A node with no children is itself the connection target; otherwise one
                        // of its children is.
                        if ((serverInfoList!!.get(index).childrenNode.size == 0)) {// 只有父节点
//                          当前选中的就是父节点 需要设置父节点
                            val mmkv = MMKV.mmkvWithID("connection_data")
//                          copy部分父节点

                            mmkv.encode("id", AdsCacheData.peersInfoList[index].id)
                            // The parent branch opens the store in default mode, while the child
                            // branch below opens it with MULTI_PROCESS_MODE.
                            mmkv.encode(
                                "server_id",
                                AdsCacheData.peersInfoList[index].serverId
                            )
                            mmkv.encode("link_op", serverInfoList!!.get(index).link)
                            mmkv.encode("link_wg", serverInfoList!!.get(index).wgLink)
                            mmkv.encode("file_id", serverInfoList!!.get(index).nodeIp)
                            // City and country both get the same localized parent name here,
                            // because a childless node has no separate city entry.
                            mmkv.encode(
                                "city",
                                putString2LocalFather(serverInfoList!!, index)
                            )
                            mmkv.encode(
                                "country",
                                putString2LocalFather(serverInfoList!!, index)
                            )
                            mmkv.encode("image", serverInfoList!!.get(index).enSimpleName)
                            mmkv.encode("service_id", serverInfoList!!.get(index).serverId)
                            mmkv.encode("ip", serverInfoList!!.get(index).nodeIp)
                            mmkv.encode("active", "true")

                        } else {
                          // Non-empty here, because the other branch handles size 0.
                          val  childrenNode: List<ServerInfo.ChildrenNodeBean> = serverInfoList!![index].childrenNode

                            val mMkv = MMKV.mmkvWithID("connection_data", MMKV.MULTI_PROCESS_MODE)
                            // The last child whose id equals the saved id wins; if the saved id
                            // matched the parent itself, no child matches and index_child keeps
                            // its prior value.
                            for (i in 0..childrenNode.size - 1) {
                                if (childrenNode.get(i).id.equals(serviceID)) {
                                    index_child = i
                                }
                            }

                            mMkv.encode("id", childrenNode.get(index_child).id)
                            mMkv.encode("server_id", childrenNode.get(index_child).serverId)
                            mMkv.encode("link_op", childrenNode.get(index_child).link)
                            mMkv.encode("link_wg", childrenNode.get(index_child).wgLink)
                            mMkv.encode("file_id", childrenNode.get(index_child).nodeIp)
                            // The city comes from the child's localized names, while country and
                            // image below come from the parent node.
                            mMkv.encode(
                                "city",
                                putString2LocalSon(childrenNode, index_child)
                            )
                            // Uses the parent's English name directly, with no locale lookup,
                            // unlike the parent-only branch.
                            mMkv.encode("country", serverInfoList!!.get(index).enNodeName)
                            mMkv.encode("image", serverInfoList!!.get(index).enSimpleName)
                            mMkv.encode("service_id", childrenNode.get(index_child).serverId)
                            mMkv.encode("ip", childrenNode[index_child].nodeIp)
                            mMkv.encode("active", "true")
                        }

                    } else {
                        // A missing or non-200 status reports ERROR and leaves serverInfoList, the
                        // cache and MMKV untouched.
                        listener.onFinish(onInitAppConfigFinish.STATUS.ERROR)
                        return@Listener
                    }

                } catch (e: Exception) {
                    listener.onFinish(onInitAppConfigFinish.STATUS.ERROR)
                    return@Listener
                }
                // Reached only after the status-200 branch has finished all its writes.
                listener.onFinish(onInitAppConfigFinish.STATUS.SUCCESS)

            }, Response.ErrorListener {
                // Called for network failures, HTTP errors and the timeout set below.
                listener.onFinish(onInitAppConfigFinish.STATUS.ERROR)
            }) {
            // Builds the headers from GetSomeUniqueKeys.getHead() each time Volley asks for them.
            override fun getHeaders(): Map<String, String> {
                return GetSomeUniqueKeys.getHead()
            }
        }
        // 10000 ms timeout with 0 retries, so there is one attempt and a slow server goes straight
        // to the ErrorListener.
        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(
                10000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        // Volley delivers both listeners on the main thread, so the MMKV writes and onFinish run
        // there.
        SingleVolleyRequestQueue.getInstance(context).addToRequestQueue(stringRequest)
    }

    public fun uploadInfo() {
        configRepository.updateIds()
    }

    public fun initConfig() {
        configRepository.getConfig()
    }


    /**
     * Picks the node name for the app's set locale, falling back to en and then to "". For
     * example, with French set, fr null and en "Paris", it returns "Paris". The mapping is ENGLISH
     * to en, CHINESE to cn, FRENCH to fr, SPANISH to es, PT to pt, AR to sa, FA to ir, IN to id,
     * HI to `in`, and any other language to en.
     */
    private fun putString2LocalFather(
        serverInfoList: List<ServerInfo?>,
        i: Int
    ): String? {
        val currentLan = LanguageUtils.getSetLocale(context).language
        // Returns "" for an empty list, a null element, or a null childrenNode; the index itself
        // is not range-checked.
        if (serverInfoList.isNotEmpty() && serverInfoList[i] != null && serverInfoList[i]?.childrenNode != null) {
            if (Locale.ENGLISH.language == currentLan) {
                return if (serverInfoList[i]?.nodeNames?.en == null) "" else serverInfoList[i]?.nodeNames?.en
            } else if (Locale.CHINESE.language == currentLan) {
                return if (serverInfoList[i]?.nodeNames?.cn == null) (if (serverInfoList[i]?.nodeNames?.en == null) "" else serverInfoList[i]?.nodeNames?.en) else serverInfoList[i]?.nodeNames?.cn
            } else if (Locale.FRENCH.language == currentLan) {
                return if (serverInfoList[i]?.nodeNames?.fr == null) (if (serverInfoList[i]?.nodeNames?.en == null) "" else serverInfoList[i]?.nodeNames?.en) else serverInfoList[i]?.nodeNames?.fr
            } else if (LanguageUtils.SPANISH.language == currentLan) {
                return if (serverInfoList[i]?.nodeNames?.es == null) (if (serverInfoList[i]?.nodeNames?.en == null) "" else serverInfoList[i]?.nodeNames?.en) else serverInfoList[i]?.nodeNames?.es
            } else if (LanguageUtils.PT.language == currentLan) {
                return if (serverInfoList[i]?.nodeNames?.pt == null) (if (serverInfoList[i]?.nodeNames?.en == null) "" else serverInfoList[i]?.nodeNames?.en) else serverInfoList[i]?.nodeNames?.pt
            } else if (LanguageUtils.AR.language == currentLan) {
                return if (serverInfoList[i]?.nodeNames?.sa == null) (if (serverInfoList[i]?.nodeNames?.en == null) "" else serverInfoList[i]?.nodeNames?.en) else serverInfoList[i]?.nodeNames?.sa
            } else if (LanguageUtils.FA.language == currentLan) {
                return if (serverInfoList[i]?.nodeNames?.ir == null) (if (serverInfoList[i]?.nodeNames?.en == null) "" else serverInfoList[i]?.nodeNames?.en) else serverInfoList[i]?.nodeNames?.ir
            } else if (LanguageUtils.IN.language == currentLan) {
                return if (serverInfoList[i]?.nodeNames?.id == null) (if (serverInfoList[i]?.nodeNames?.en == null) "" else serverInfoList[i]?.nodeNames?.en) else serverInfoList[i]?.nodeNames?.id
            } else if (LanguageUtils.HI.language == currentLan) {
                return if (serverInfoList[i]?.nodeNames?.`in` == null) (if (serverInfoList[i]?.nodeNames?.en == null) "" else serverInfoList[i]?.nodeNames?.en) else serverInfoList[i]?.nodeNames?.`in`
            } else {
                return if (serverInfoList[i]?.nodeNames?.en == null) "" else serverInfoList[i]?.nodeNames?.en
            }
        } else {
            return ""
        }
    }

    /**
     * Same locale mapping and en-then-"" fallback as putString2LocalFather, applied to a child
     * node's names.
     */
    private fun putString2LocalSon(
        serverInfoList: List<ServerInfo.ChildrenNodeBean>,
        i: Int
    ): String? {
        val currentLan = LanguageUtils.getSetLocale(context).language
        // Unlike the parent version, this has no childrenNode check, because child beans are not
        // inspected for children.
        if (serverInfoList.isNotEmpty() && serverInfoList[i] != null) {
            if (Locale.ENGLISH.language == currentLan) {
                return if (serverInfoList[i]?.nodeNames?.en == null) "" else serverInfoList[i]?.nodeNames?.en
            } else if (Locale.CHINESE.language == currentLan) {
                return if (serverInfoList[i]?.nodeNames?.cn == null) (if (serverInfoList[i]?.nodeNames?.en == null) "" else serverInfoList[i]?.nodeNames?.en) else serverInfoList[i]?.nodeNames?.cn
            } else if (Locale.FRENCH.language == currentLan) {
                return if (serverInfoList[i]?.nodeNames?.fr == null) (if (serverInfoList[i]?.nodeNames?.en == null) "" else serverInfoList[i]?.nodeNames?.en) else serverInfoList[i]?.nodeNames?.fr
            } else if (LanguageUtils.SPANISH.language == currentLan) {
                return if (serverInfoList[i]?.nodeNames?.es == null) (if (serverInfoList[i]?.nodeNames?.en == null) "" else serverInfoList[i]?.nodeNames?.en) else serverInfoList[i]?.nodeNames?.es
            } else if (LanguageUtils.PT.language == currentLan) {
                return if (serverInfoList[i]?.nodeNames?.pt == null) (if (serverInfoList[i]?.nodeNames?.en == null) "" else serverInfoList[i]?.nodeNames?.en) else serverInfoList[i]?.nodeNames?.pt
            } else if (LanguageUtils.AR.language == currentLan) {
                return if (serverInfoList[i]?.nodeNames?.sa == null) (if (serverInfoList[i]?.nodeNames?.en == null) "" else serverInfoList[i]?.nodeNames?.en) else serverInfoList[i]?.nodeNames?.sa
            } else if (LanguageUtils.FA.language == currentLan) {
                return if (serverInfoList[i]?.nodeNames?.ir == null) (if (serverInfoList[i]?.nodeNames?.en == null) "" else serverInfoList[i]?.nodeNames?.en) else serverInfoList[i]?.nodeNames?.ir
            } else if (LanguageUtils.IN.language == currentLan) {
                return if (serverInfoList[i]?.nodeNames?.id == null) (if (serverInfoList[i]?.nodeNames?.en == null) "" else serverInfoList[i]?.nodeNames?.en) else serverInfoList[i]?.nodeNames?.id
            } else if (LanguageUtils.HI.language == currentLan) {
                return if (serverInfoList[i]?.nodeNames?.`in` == null) (if (serverInfoList[i]?.nodeNames?.en == null) "" else serverInfoList[i]?.nodeNames?.en) else serverInfoList[i]?.nodeNames?.`in`
            } else {
                return if (serverInfoList[i]?.nodeNames?.en == null) "" else serverInfoList[i]?.nodeNames?.en
            }
        } else {
            return ""
        }
    }

    /**
     * Builds the dialog on the ViewModel's own context activity, while exit() runs on the activity
     * passed in.
     */
    fun showErrorDialog(activity: MainActivity) {
        val anyLayer = AnyLayer.dialog(context)
            .contentView(R.layout.layout_dialog_network_error)
        anyLayer.cancelableOnClickKeyBack(true)
        // Only the back key or the OK button can close the dialog; a touch outside is ignored.
        anyLayer.cancelableOnTouchOutside(false)
        anyLayer.backgroundColorRes(R.color.dialog_background)
        // Back exits first and then dismisses, while the OK handler below dismisses first; both
        // routes end with the activity's exit().
        anyLayer.onBackClick {
            activity.exit()
            anyLayer.dismiss()
        }
        anyLayer.onClick({ _, _ ->
            anyLayer.dismiss()
            activity.exit()
        }, R.id.tv_ok)
        anyLayer.show()
    }

}
