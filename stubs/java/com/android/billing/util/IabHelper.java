// Stand-in for the Play billing helper: Google Play's store is not here. It plays the store in
// this process: setup succeeds; an inventory query answers the products and owned purchases that
// a test's own call gave it; a purchase screen that returns is unpaid (the user cancelled) unless a
// test's own call marked that product paid; like the store's helper, it refuses to consume while a
// purchase flow is open. No key is checked.
package com.android.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private static final Map<String, SkuDetails> products = new LinkedHashMap<String, SkuDetails>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
    private static final Set<String> paid = new HashSet<String>();

    /** A test's own call: the store lists this product. */
    public static void addProduct(SkuDetails details) {
        products.put(details.getSku(), details);
    }

    /** A test's own call: the user owns this purchase, not yet consumed. */
    public static void addOwnedPurchase(Purchase purchase) {
        owned.put(purchase.getOrderId(), purchase);
    }

    /** A test's own call: the user pays for this product on the purchase screen. */
    public static void markPaid(String sku) {
        paid.add(sku);
    }

    /** A test's own call: an empty store again. */
    public static void reset() {
        products.clear();
        owned.clear();
        paid.clear();
    }

    private int purchaseRequestCode;
    private String purchaseSku;
    private String purchasePayload;
    private OnIabPurchaseFinishedListener purchaseListener;

    /**
     * The key is ignored; the Play billing helper keeps it to check purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * Answers at once on the caller's thread, where the Play billing helper first binds the
     * billing service.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void dispose() {
        purchaseListener = null;
    }

    /**
     * Answers synchronously; the Play billing helper queries on a background thread and posts the
     * answer back.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        if (querySkuDetails) {
            for (String sku : moreSkus) {
                if (products.containsKey(sku)) {
                    inventory.addSkuDetails(products.get(sku));
                }
            }
        }
        for (Purchase purchase : owned.values()) {
            inventory.addPurchase(purchase);
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        purchaseRequestCode = requestCode;
        purchaseSku = sku;
        purchasePayload = extraData;
        purchaseListener = listener;
        activity.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku), requestCode);
    }

    /**
     * The returned intent is ignored, where the Play billing helper reads and verifies the
     * purchase data in it.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        if (resultCode == Activity.RESULT_OK && paid.contains(purchaseSku)) {
            Purchase purchase = new Purchase("GPA." + UUID.randomUUID(), purchaseSku, purchasePayload);
            owned.put(purchase.getOrderId(), purchase);
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        }
        return true;
    }

    /**
     * Also synchronous, unlike the Play billing helper's background consume.
     */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        if (purchaseListener != null) {
            throw new IllegalStateException("Can't consume: a purchase flow is in progress.");
        }
        owned.remove(purchase.getOrderId());
        listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
