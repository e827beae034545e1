/*
 * A public mutable holder with no logic; its fields are filled here and then read directly by the
 * engine.
 */
package jp.co.gu3.payment;

/**
 * One product as the engine reads it. price is in currency units, not micros.
 */
public class ProductData {
    public String localizedTitle;
    public String localizedDescription;
    public String localizedPrice;
    public float price;
    public String id;
    public String currency;
}
