/*
 * Public fields only, without checks; the engine reads each field directly.
 */
package jp.co.gu3.payment;

/**
 * One purchase as the engine reads it. data is the Base64 of the purchase's original JSON.
 */
public class PurchaseData {
    public String orderId;
    public String productId;
    public String signature;
    public String data;
}
