/*
 * Short-lived activity that starts a purchase flow from its intent extras in onCreate, finishing
 * at once if the flow cannot start, and finishing after passing the flow's result to the billing
 * helper.
 */
package jp.co.gu3.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class InAppBillingActivity extends Activity {
    
    boolean created = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag is per instance, so it only stops a second onCreate on this same object.
        if (created) {
            Log.d("InAppBillingActivity", "already created activity");
            return;
        }
        created = true;
        if (!PaymentKit.launchPurchaseFlow(this, getIntent().getExtras().getString("productId"), getIntent().getExtras().getString("payload"))) {
            finish();
        }
    }
        
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!PaymentKit.IabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // Finishes whether or not the helper claimed the result.
        finish();
    }
}
