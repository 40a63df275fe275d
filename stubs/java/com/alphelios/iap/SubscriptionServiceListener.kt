// Stand-in for com.alphelios.iap.SubscriptionServiceListener (not the real library): the callbacks
// IapConnector gives for subscriptions.
package com.alphelios.iap

import com.android.billingclient.api.Purchase

interface SubscriptionServiceListener {
    /** Prices by product id, once the store has answered. */
    fun onPricesUpdated(iapKeyPrices: Map<String, String>)

    /** A subscription the store already holds for this user (on connect and on restore). */
    fun onSubscriptionRestored(purchase: Purchase?)

    /** A subscription bought just now. */
    fun onSubscriptionPurchased(purchase: Purchase?)
}
