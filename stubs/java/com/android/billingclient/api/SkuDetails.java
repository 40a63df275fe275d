// Stand-in for com.android.billingclient.api.SkuDetails (not the real billing client): a product's
// details read from the store's JSON (productId, price, original_price).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String originalJson;
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.originalJson = jsonSkuDetails;
        this.json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() { return json.optString("productId"); }

    public String getPrice() { return json.optString("price"); }

    public String getOriginalPrice() { return json.optString("original_price", getPrice()); }

    public String getOriginalJson() { return originalJson; }
}
