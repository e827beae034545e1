// Stand-in for the Play billing helper's purchase: an order of one product, with the JSON the store
// sends for it. Nothing signs it here, so the signature is empty.
package com.android.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String orderId;
    private final String sku;
    private final String originalJson;

    /**
     * Builds the JSON from three fields, where the helper's Purchase parses the store's JSON and
     * signature.
     */
    public Purchase(String orderId, String sku, String developerPayload) {
        this.orderId = orderId;
        this.sku = sku;
        try {
            originalJson = new JSONObject()
                    .put("orderId", orderId)
                    .put("productId", sku)
                    .put("developerPayload", developerPayload)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getSignature() {
        return "";
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
