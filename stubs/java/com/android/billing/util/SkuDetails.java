// Stand-in for the Play billing helper's product details, as the store lists a product.
package com.android.billing.util;

public class SkuDetails {
    private final String sku;
    private final String title;
    private final String description;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    /**
     * Takes each field directly, where the helper's SkuDetails parses them from the store's JSON.
     */
    public SkuDetails(String sku, String title, String description, String price, long priceAmountMicros, String priceCurrencyCode) {
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
