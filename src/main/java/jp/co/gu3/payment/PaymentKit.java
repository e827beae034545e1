/*
 * Static front end to the in-app billing helper shared by every caller. init builds a helper and
 * keeps it only once setup succeeds; until then querying, paying and resuming do nothing. A
 * purchase goes startPayment, then InAppBillingActivity, then launchPurchaseFlow, then the
 * onPurchaseFinished listener, while queryInventory refreshes product details and owned purchases.
 * orderedPurchases holds purchases by order id until consumeProduct consumes them; resumePayment
 * reports them all to native code again. isProcessing refuses a second flow while one runs, and
 * isResumeBlock makes the next resumePayment after a success skip its report.
 */
package jp.co.gu3.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billing.util.IabHelper;
import com.android.billing.util.IabResult;
import com.android.billing.util.Inventory;
import com.android.billing.util.Purchase;
import com.android.billing.util.SkuDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import jp.co.gu3.Ggx;

public class PaymentKit {

    public static IabHelper IabHelper = null;
    /**
     * The same code is passed when a flow starts and when a failed launch is cancelled.
     */
    static final int REQUEST_CODE = 10001;
    protected static boolean isProcessing = false;
    protected static boolean isResumeBlock = false;
    static final Pattern titleSuffixRegex = Pattern.compile("\\s\\(.*\\)$");
    static final ConcurrentHashMap<String, Purchase> orderedPurchases = new ConcurrentHashMap<String, Purchase>();
    
    // query inventory listener
    static IabHelper.QueryInventoryFinishedListener onQueryInventoryFinished = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result,
                Inventory inventory) {
            Log.d("PaymentKit", "finished queryInventory()");
            // On failure nothing is stored and resumePayment is not called.
            if (result.isFailure()) {
                Delegate.onCallbackMessage(result.getMessage(), DelegateType.QUERY_INVENTORY_FAILED);
                return;
            }
            // getAllSkuDetails returns a List, so it is copied into the array form Delegate takes.
            List<SkuDetails> skuDetailsList = inventory.getAllSkuDetails();
            Delegate.onUpdateProductDetails(skuDetailsList.toArray(new SkuDetails[skuDetailsList.size()]));
            synchronized (orderedPurchases) {
                for (Purchase purchase : inventory.getAllPurchases()) {
                    orderedPurchases.put(purchase.getOrderId(), purchase);
                }
            }
            // Reports every stored purchase, including unconsumed ones from earlier sessions.
            resumePayment();
        }
    }; 
    
    // purchase listener
    static IabHelper.OnIabPurchaseFinishedListener onPurchaseFinished = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Cleared before the switch, so every outcome lets a new flow start.
            isProcessing = false;
            isResumeBlock = false;
            Log.d("InAppBillingActivity", "onIabPurchaseFinished: " + result.getResponse());
            switch ( result.getResponse() ) {
                // Billing response codes: 0 is OK, 7 already owned, 1 user cancelled; -1005 is the
                // helper's own user-cancel code.
                case 0:// success
                    synchronized (orderedPurchases) {
                        orderedPurchases.put(purchase.getOrderId(), purchase);
                    }
                    // Set before reporting this purchase so the next resumePayment does not send
                    // it a second time; that call clears the flag again.
                    isResumeBlock = true;
                    Delegate.onPurchaseSucceeded(new Purchase[]{ purchase });
                    break;
                case 7:  // already Owned.
                    Delegate.onCallbackMessage(result.getMessage(), DelegateType.PURCHASE_ALREADY_OWNED);
                    break;
                case -1005: // cancel
                case 1: // user canceled
                    Delegate.onCallbackMessage(result.getMessage(), DelegateType.PURCHASE_CANCELED);
                    // After a cancel, any purchases still waiting for consumption are reported
                    // again.
                    resumePayment();
                    break;
                default: // failed purchase 
                    Delegate.onCallbackMessage(result.getMessage(), DelegateType.PURCHASE_FAILED);
                    break;
            }
            // Runs after every branch; isSuccess is true only for code 0.
            Delegate.onPurchaseFinished( result.isSuccess() );
        }
    };
    
    // consume Listener
    static IabHelper.OnConsumeFinishedListener onConsumeFinished = new IabHelper.OnConsumeFinishedListener() {

        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            synchronized (orderedPurchases) {
                // The entry is removed whatever the result, so resumePayment does not report this
                // order again.
                orderedPurchases.remove(purchase.getOrderId());
            }
            Log.d("PaymentKit", "comsumed " + result + " " + purchase);
        }
    };
    
    /**
     * Ggx の getAcctivity
     * @return 現在アクティなActivity
     */
    public static Activity getCurrentActivity(){
        return Ggx.getCurrentActivity();
    }
    
    /**
     * 初期化を行います。
     * base64PublicKeyにResourceのIDを渡します。
     * 例、R.string.base64_public_key の場合は
     * string/base64_public_key を渡してください。
     * 
     * @param base64PublicKeyResourceID
     */
    public static void initWithResourceId( String base64PublicKeyResourceID ) {
        // "string/base64_public_key" splits into type "string" and name "base64_public_key"; input
        // without "/" throws ArrayIndexOutOfBoundsException.
        String[] resourceID = base64PublicKeyResourceID.split("/");
        String key = getCurrentActivity()
                .getString( getCurrentActivity().getResources().getIdentifier(resourceID[1], resourceID[0], getCurrentActivity().getPackageName()) );
        init(key);
    }

    public static void init( String base64PublicKey ) {
        isProcessing = false;
        isResumeBlock = false;
        // Each call creates a fresh helper; the flags are reset at once, before setup finishes.
        final IabHelper helper = new IabHelper( getCurrentActivity(), base64PublicKey );
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // The old helper is disposed only when the new setup finishes, whatever its
                // result, so a failed setup leaves IabHelper null.
                if (IabHelper != null) {
                    IabHelper.dispose();
                    IabHelper = null;
                }
                if (result.isSuccess()) {
                    IabHelper = helper;
                    Delegate.onCallbackMessage(result.getMessage(), DelegateType.SETUP_SUCCEEDED);
                } else {
                    Delegate.onCallbackMessage(result.getMessage(), DelegateType.SETUP_FAILED);
                }
            }
        });
    }
    public static void dispose() {
        if (IabHelper != null) {
            IabHelper.dispose();
            IabHelper = null;
        }
    }
    
    public static void queryInventory( String[] productIds ) {
        // Before a successful setup the request is dropped with no callback.
        if (IabHelper != null) {
            final List<String> skus = new ArrayList<String>();
            Collections.addAll(skus, productIds);
            getCurrentActivity().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    try {
                        // true also requests product details; exceptions such as the helper being
                        // busy are reported as query failures.
                        IabHelper.queryInventoryAsync(true, skus, onQueryInventoryFinished);
                    } catch (Exception e) {
                        Delegate.onCallbackMessage(e.getMessage(), DelegateType.QUERY_INVENTORY_FAILED);
                    }
                }
            });
        }
    }
    
    public static void resumePayment() {
        // With isResumeBlock true the report is skipped but the flag is still cleared below, so
        // the following call reports.
        if (IabHelper != null && !isProcessing && !isResumeBlock) {
            Log.d("PaymentKit", "start resumePayment()");
            if (PaymentKit.orderedPurchases.size() > 0) {
                Delegate.onPurchaseSucceeded( orderedPurchases.values().toArray(new Purchase[orderedPurchases.size()]) );
            }
        }
        // Cleared even when the report was skipped.
        isResumeBlock = false;
    }

    public static void startPayment( String productId ) {
        startPayment( productId, "paymentPayload");
    }
    public static void startPayment( String productId, final String payload ) {
        if (IabHelper != null) {
            final Activity activity = getCurrentActivity();
            // InAppBillingActivity reads these two extras in onCreate.
            final Intent intent = new Intent(activity, InAppBillingActivity.class);
            intent.putExtra("productId", productId);
            intent.putExtra("payload", payload);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.startActivity(intent);
                }
            });
        }
    }
    
    static boolean launchPurchaseFlow(Activity activity, String productId, String payload) {
        // A false return makes InAppBillingActivity finish at once.
        if (isProcessing) {
            return false;
        }
        if (IabHelper == null) {
            return false;
        }
        
        isProcessing = true;
        try {
            IabHelper.launchPurchaseFlow(activity, productId, REQUEST_CODE, onPurchaseFinished, payload);
        } catch (Exception e) {
            isProcessing = false;
            // The helper is given a cancelled result with no data.
            IabHelper.handleActivityResult(REQUEST_CODE, Activity.RESULT_CANCELED, null);
            Delegate.onCallbackMessage(e.getMessage(), DelegateType.PURCHASE_FAILED);
            return false;
        } 
        
        return true;
    }
    
    public static void consumeProduct( final String orderId ) {
        Log.d("PaymentKit", "start finishedPurchase()");
        synchronized (orderedPurchases) {
            // An unknown order id does nothing beyond clearing the flag below.
            if (orderedPurchases.containsKey(orderId)) {
                getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // retry every second while the helper is busy with another async operation;
                        // that operation ends on this UI thread, so the retry is posted, not waited for
                        try {
                            // Looked up when the runnable runs, not when it was posted.
                            Purchase purchase = PaymentKit.orderedPurchases.get(orderId);
                            IabHelper.consumeAsync(purchase, onConsumeFinished);
                        } catch (IllegalStateException e) {
                            Log.e("PaymentKit", "finishedPurchase() " + e.getMessage());
                            // Posting this same runnable again repeats the lookup and consume one
                            // second later, until consumeAsync no longer throws.
                            new Handler(Looper.getMainLooper()).postDelayed(this, 1000);
                        }
                    }
                });
            }
            // Cleared whether or not the id was known.
            isResumeBlock = false;
        }
    }
    
    static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Assumes setup succeeded; with IabHelper null this throws NullPointerException.
        IabHelper.handleActivityResult(requestCode, resultCode, data);
    }

}
