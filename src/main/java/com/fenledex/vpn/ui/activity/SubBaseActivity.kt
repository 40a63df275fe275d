/*
 * Provides a base activity that handles subscription billing for subclasses. It builds an
 * IapConnector for three subscription product ids in onCreate, after initView, and destroys it in
 * onDestroy. Until it exists, subscribe and restore do nothing, getSkuDetails returns null and
 * isReady returns false. Restored purchases are compared with the locally stored status string,
 * which is "NULL", "false" or "true". The new value is written to AdsCacheData.SUBUSER and
 * AppConfiguration, and the backend gets a POST only when the status changes. New purchases are
 * handed to onSubSuccess for subclasses to handle.
 */
package com.fenledex.vpn.ui.activity

import android.os.Bundle
import android.util.Log
import com.alphelios.iap.IapConnector
import com.alphelios.iap.SubscriptionServiceListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.volley.Request
import com.android.volley.Response
import com.fenledex.vpn.data.AdsCacheData
import com.fenledex.vpn.utils.AppAPI
import com.fenledex.vpn.utils.AppConfiguration
import com.fenledex.vpn.utils.GetSomeUniqueKeys
import com.fenledex.vpn.utils.SingleVolleyRequestQueue
import com.fenledex.vpn.utils.XJsonObjectRequest
import org.json.JSONObject

abstract class SubBaseActivity :
    BaseActivity() {

    private var iapConnector: IapConnector? = null
    private val SUBLINK: String = "app/v2/user/sub"
    private val UNSUBLINK: String = "app/v2/user/unsub"
    private val TAG: String = "Billing"
    /**
     * Only purchases whose sku matches one of these ids count as subscriptions on restore.
     */
    private val subscriptionKeys: List<String> = listOf<String>(
        "fastvpnpro.3.99.week.0dayfree.0grace",
        "fastvpnpro.5.99.month.0dayfree.0grace",
        "fastvpnpro.29.99.year.0dayfree.0grace"
    )

    public fun isReady(): Boolean {
        return iapConnector?.isReady() ?: false
    }

    fun subscribe(sku: String) {
        iapConnector?.subscribe(this, sku)
    }

    fun getSkuDetails(sku: String): SkuDetails? {
        return iapConnector?.getSkuDetails(sku);
    }

    open fun initView() {

    }

    fun restore() {
        iapConnector?.restore();
    }

    protected open fun onSubSuccess(purchase: Purchase?) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initView runs before the connector is created, so overrides cannot call isReady,
        // subscribe or getSkuDetails with any effect.
        initView()
        iapConnector = IapConnector(
            context = this,
            nonConsumableKeys = listOf(),
            consumableKeys = listOf(),
            subscriptionKeys = subscriptionKeys,
            key = "YOUR_PLAY_LICENSE_KEY",
            enableLogging = true
        )
        iapConnector?.let {
            it.addSubscriptionListener(object : SubscriptionServiceListener {

                override fun onSubscriptionRestored(purchase: Purchase?) {
                    Log.d(TAG, "SKU--RESTORED" + purchase?.sku)
                    val sku: String? = purchase?.sku
                    // contains(null) is false, so a null purchase or null sku is treated as not
                    // subscribed.
                    var isSubScription: Boolean = subscriptionKeys.contains(purchase?.sku)
                    // If the stored status is "NULL" and nothing matches, nothing happens; any
                    // stored value other than these three strings is also ignored.
                    when (AppConfiguration.getSubStatus()) {
                        "NULL" -> {
                            if (isSubScription) {
                                AdsCacheData.SUBUSER = true
                                AppConfiguration.putSubStatus(isSubScription.toString())
                                upDateSubStatus(SUBLINK, sku)
                                Log.d("SUBTAG", "新的订阅")
                            }
                        }

                        "false" -> {
                            if (isSubScription) {
                                AdsCacheData.SUBUSER = true
                                AppConfiguration.putSubStatus(isSubScription.toString())
                                // A change from false to true posts to the subscribe endpoint.
                                upDateSubStatus(SUBLINK, sku)
                                Log.d("SUBTAG", "重新订阅")
                            } else {
                                AdsCacheData.SUBUSER = isSubScription
                                AppConfiguration.putSubStatus(isSubScription.toString())
                                Log.d("SUBTAG", "更新订阅状态_退订")
                            }

                        }

                        "true" -> {

                            // The status stays true, so it is only stored again without a server
                            // call.
                            if (isSubScription) {
                                AdsCacheData.SUBUSER = true
                                AppConfiguration.putSubStatus(isSubScription.toString())
                                Log.d("SUBTAG", "更新订阅状态_订阅")
                            } else {
                                AdsCacheData.SUBUSER = isSubScription
                                AppConfiguration.putSubStatus(isSubScription.toString())
                                // A change from true to false posts to the unsubscribe endpoint,
                                // then clears the stored status, after false was written just
                                // above.
                                upDateSubStatus(UNSUBLINK, sku)
                                AppConfiguration.cleanSubStatus()
                                Log.d("SUBTAG", "退订")
                            }

                        }
                    }
                }

                override fun onSubscriptionPurchased(purchase: Purchase?) {
                    Log.d(TAG, "SKU--PURCHASED" + purchase?.sku)
                    // This path does not change SUBUSER, the stored status or the backend; that is
                    // left to onSubSuccess in subclasses.
                    onSubSuccess(purchase)
                }

                override fun onPricesUpdated(iapKeyPrices: Map<String, String>) {
                    Log.d(TAG, "SKU--PRICEUPDATED" + iapKeyPrices)
                }
            })
        }
    }
    //编写订阅成功状态同步到后端逻辑

    private fun upDateSubStatus(subLink: String, sku: String?) {
        val deviceId = GetSomeUniqueKeys.getUniqueId(this)
        val map = HashMap<String, String>()
        map["deviceId"] = deviceId
        map["appId"] = "YOUR_APP_ID"
        // subscribeId is added only when a sku is known; deviceId and appId are always sent.
        sku?.let { map["subscribeId"] = it }
        val requestJson = JSONObject(map as Map<*, *>)
        val jsonObjectRequest: XJsonObjectRequest =
            object : XJsonObjectRequest(
                Request.Method.POST,
                AppAPI.API + subLink,
                requestJson,
                Response.Listener<JSONObject> { },
                Response.ErrorListener { }) {

                override fun getHeaders(): Map<String, String> {
                    return GetSomeUniqueKeys.getHead()
                }
            }
        // The request goes on the shared singleton queue, so it is not tied to this activity's
        // lifetime.
        SingleVolleyRequestQueue.getInstance(this)
            .addToRequestQueue(jsonObjectRequest)
    }

    override fun onDestroy() {
        // The connector is destroyed before the base class tears down, while the activity is still
        // valid.
        iapConnector?.destroy();
        super.onDestroy()
    }
}
