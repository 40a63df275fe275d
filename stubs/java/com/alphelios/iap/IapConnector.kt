// Stand-in for com.alphelios.iap.IapConnector (not the real library). There is no store on this
// machine, so it answers unpaid: isReady() is false, subscribe() buys nothing, restore() finds
// nothing and there are no product details. Only test code may set IapConnector.testPurchases;
// while it is non-null the store counts as available with those purchases: each connector reports
// them as restored when it connects and on restore(), and subscribe() adds a purchase and reports it.
// Callbacks run on the main looper.
package com.alphelios.iap

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import androidx.annotation.VisibleForTesting
import org.json.JSONObject

class IapConnector(
    context: Context,
    private val nonConsumableKeys: List<String> = emptyList(),
    private val consumableKeys: List<String> = emptyList(),
    private val subscriptionKeys: List<String> = emptyList(),
    key: String? = null,
    enableLogging: Boolean = false
) {
    private val handler = Handler(Looper.getMainLooper())
    private val subscriptionListeners = mutableListOf<SubscriptionServiceListener>()

    init {
        // Connecting: the store answers with its prices and the purchases it holds.
        handler.post {
            if (testPurchases != null) {
                subscriptionListeners.forEach { it.onPricesUpdated(emptyMap()) }
                restore()
            }
        }
    }

    fun isReady(): Boolean = testPurchases != null

    fun addSubscriptionListener(listener: SubscriptionServiceListener) {
        subscriptionListeners.add(listener)
    }

    fun subscribe(activity: Activity, sku: String) {
        val purchases = testPurchases ?: return
        if (sku !in subscriptionKeys) return
        val purchase = purchase(sku, System.currentTimeMillis())
        purchases.add(purchase)
        handler.post { subscriptionListeners.forEach { it.onSubscriptionPurchased(purchase) } }
    }

    fun restore() {
        val purchases = testPurchases?.toList() ?: return
        handler.post { purchases.forEach { p -> subscriptionListeners.forEach { it.onSubscriptionRestored(p) } } }
    }

    /** The store's catalogue: none here. */
    fun getSkuDetails(sku: String): SkuDetails? = null

    fun destroy() {
        subscriptionListeners.clear()
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        /** Test hook only: null (the default) means no store; a list makes the store paid with these purchases. */
        @VisibleForTesting
        @JvmField
        var testPurchases: MutableList<Purchase>? = null

        /** A purchase of [sku] made at [purchaseTime], in the store's JSON form. */
        @JvmStatic
        fun purchase(sku: String, purchaseTime: Long): Purchase {
            val json = JSONObject()
                .put("productId", sku)
                .put("purchaseTime", purchaseTime)
                .put("purchaseToken", "token-$sku-$purchaseTime")
                .put("autoRenewing", true)
            return Purchase(json.toString(), "")
        }
    }
}
