/*
 * Forwards billing events to native code, turning billing-library objects into PurchaseData and
 * ProductData arrays and passing each native call to Ggx.runOnMainThread. Purchases given to
 * onPurchaseSucceeded are also recorded by order id in PaymentKit.orderedPurchases, the map
 * PaymentKit reports again and consumes from. The four native methods are implemented outside
 * Java.
 */
package jp.co.gu3.payment;

import android.util.Base64;

import com.android.billing.util.Purchase;
import com.android.billing.util.SkuDetails;

import jp.co.gu3.Ggx;

public class Delegate {
    static public void onCallbackMessage( final String message, final DelegateType type ) {
        Ggx.runOnMainThread(new Runnable() {
            public void run() {
                // The enum crosses as its ordinal, so the native side depends on the declaration
                // order of DelegateType.
                callbackMessage( message, type.ordinal() );
            }
        });
    }
    
    static public void onPurchaseSucceeded( final Purchase[] purchases ) {
        final PurchaseData[] sendData = new PurchaseData[purchases.length];
        // Locks the same map object PaymentKit locks, so these inserts do not interleave with its
        // additions, removals or lookups.
        synchronized (PaymentKit.orderedPurchases) {
            for (int i=0; i<purchases.length; ++i) {
                Purchase p = purchases[i];
                // A repeated order id replaces the earlier entry rather than adding a second one.
                PaymentKit.orderedPurchases.put(p.getOrderId(), p);
                PurchaseData data = new PurchaseData();
                data.orderId = p.getOrderId();
                data.productId = p.getSku();
                data.signature = p.getSignature();
                // The original purchase JSON goes as single-line Base64 next to its signature;
                // getBytes uses the platform default charset.
                data.data = Base64.encodeToString(p.getOriginalJson().getBytes(), Base64.NO_WRAP);
                sendData[i] = data;
            }
        }
        Ggx.runOnMainThread(new Runnable() {
            public void run() {
                purchaseSucceeded( sendData );
            }
        });
    }
    
    static public void onPurchaseFinished( final boolean success) {
        Ggx.runOnMainThread(new Runnable() {
            public void run() {
                purchaseFinished( success );
            }
        });
    }
    
    static public void onUpdateProductDetails( final SkuDetails[] details ) {
        final ProductData[] sendData = new ProductData[details.length];
        for (int i=0; i<details.length; ++i) {
            SkuDetails d = details[i];
            ProductData pd = new ProductData();
            // Strips a trailing parenthesised suffix: "100 Gems (My Game)" becomes "100 Gems"; a
            // title with no " (...)" at its end is unchanged.
            pd.localizedTitle = PaymentKit.titleSuffixRegex.matcher(d.getTitle()).replaceAll("");
            pd.localizedDescription = d.getDescription();
            pd.localizedPrice = d.getPrice();
            // Micros to units: 1200000 becomes 1.2; float can lose precision on large amounts.
            pd.price = d.getPriceAmountMicros() / 1000000.0f;
            pd.id = d.getSku();
            pd.currency = d.getPriceCurrencyCode();
            sendData[i]=pd;
        }
        Ggx.runOnMainThread(new Runnable() {
            public void run() {
                updateProductDetails( sendData );
            }
        });
    }
    
    native static void callbackMessage( final String message, final int type );
    native static void purchaseSucceeded( final PurchaseData[] purchases );
    native static void purchaseFinished( final boolean success );
    native static void updateProductDetails( final ProductData[] details );
}
