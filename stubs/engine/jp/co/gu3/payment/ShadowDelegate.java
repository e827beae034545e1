// Stand-in for the game's native engine: the bodies of Delegate's native callbacks, which log what
// the engine receives under one tag. Registered for every run in robolectric.properties.
package jp.co.gu3.payment;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Delegate.class)
public class ShadowDelegate {
    public static final String TAG = "Engine";

    @Implementation
    protected static void callbackMessage(String message, int type) {
        Log.i(TAG, "callbackMessage " + DelegateType.values()[type] + ": " + message);
    }

    @Implementation
    protected static void purchaseSucceeded(PurchaseData[] purchases) {
        for (PurchaseData p : purchases) {
            Log.i(TAG, "purchaseSucceeded " + p.orderId + " " + p.productId + " " + p.data);
        }
    }

    @Implementation
    protected static void purchaseFinished(boolean success) {
        Log.i(TAG, "purchaseFinished " + success);
    }

    @Implementation
    protected static void updateProductDetails(ProductData[] details) {
        for (ProductData d : details) {
            Log.i(TAG, "updateProductDetails " + d.id + " " + d.localizedTitle + " " + d.price + " " + d.currency);
        }
    }
}
