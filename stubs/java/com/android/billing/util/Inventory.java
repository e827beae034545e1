// Stand-in for the Play billing helper's inventory: the products asked for and the purchases owned.
package com.android.billing.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
    private final List<SkuDetails> skuDetails = new ArrayList<SkuDetails>();
    private final List<Purchase> purchases = new ArrayList<Purchase>();

    void addSkuDetails(SkuDetails details) {
        skuDetails.add(details);
    }

    void addPurchase(Purchase purchase) {
        // Keeps two purchases of one SKU, where the helper's map keeps one.
        purchases.add(purchase);
    }

    public List<SkuDetails> getAllSkuDetails() {
        return skuDetails;
    }

    public List<Purchase> getAllPurchases() {
        return purchases;
    }
}
