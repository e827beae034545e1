/*
 * The engine receives the ordinal, so reordering or inserting constants shifts its numbers;
 * PURCHASE_FAILED is 3.
 */
package jp.co.gu3.payment;

/**
 * Kinds of billing message sent to the engine's callbackMessage. The engine receives the ordinal.
 */
public enum DelegateType {
    SETUP_SUCCEEDED,
    SETUP_FAILED,
    QUERY_INVENTORY_FAILED,
    PURCHASE_FAILED,
    PURCHASE_CANCELED,
    PURCHASE_ALREADY_OWNED,
}
