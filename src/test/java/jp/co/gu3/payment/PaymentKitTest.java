/*
 * Exercises PaymentKit against the in-process billing stub, with ShadowDelegate logging what the
 * native engine would receive. Before each test, a Unity activity is handed to the devicekit
 * ActivityManager by reflection, the stub store and orderedPurchases are emptied, and PaymentKit
 * is initialised. engine() returns, then clears, the engine lines logged since its last call.
 * Purchases run through a real InAppBillingActivity built from the intent PaymentKit tried to
 * start, and storeAnswers plays the store's reply to it.
 */
package jp.co.gu3.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.billing.util.IabHelper;
import com.android.billing.util.Purchase;
import com.android.billing.util.SkuDetails;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PaymentKitTest {
    private Activity activity;

    @Before
    public void engineSetsTheActivityAndInitialises() throws Exception {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The engine calls this package-private method over JNI.
        Method setCurrentActivity = jp.co.gu3.devicekit.ActivityManager.class.getDeclaredMethod("setCurrentActivity", Activity.class);
        setCurrentActivity.setAccessible(true);
        setCurrentActivity.invoke(null, activity);
        IabHelper.reset();
        PaymentKit.orderedPurchases.clear();
        PaymentKit.init("no key");
        // Drains the setup report, so each test starts from an empty engine log.
        engine();
    }

    /** What the engine received since the last call. */
    private List<String> engine() {
        // Runs the main-looper tasks first, so callbacks PaymentKit posted there are logged before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> received = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ShadowDelegate.TAG)) {
            received.add(item.msg);
        }
        ShadowLog.clear();
        return received;
    }

    private static String base64(Purchase purchase) {
        // This is how a purchase reaches the engine: the store JSON in Base64 without line breaks,
        // as the fourth word of a purchaseSucceeded line.
        return Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void initReportsSetupAndDisposeDropsTheHelper() {
        PaymentKit.initWithResourceId("string/default_notification_channel_id");
        assertEquals(List.of("callbackMessage SETUP_SUCCEEDED: Setup successful."), engine());
        PaymentKit.dispose();
        assertNull(PaymentKit.IabHelper);
    }

    @Test
    public void queryInventorySendsProductDetailsThenOwnedPurchases() {
        // 1_990_000 micros shows as 1.99 in the engine line, and the parenthesised app name is
        // dropped from the title, giving "100 Gems".
        IabHelper.addProduct(new SkuDetails("gems_100", "100 Gems (Orange)", "A pile", "¥120", 1_990_000L, "JPY"));
        IabHelper.addProduct(new SkuDetails("gems_500", "500 Gems", "A heap", "¥600", 600_000_000L, "JPY"));
        Purchase owned = new Purchase("GPA.1", "gems_100", "payload");
        IabHelper.addOwnedPurchase(owned);
        // Only gems_100 is asked for, so gems_500 gets no line; the owned purchase follows as
        // purchaseSucceeded.
        PaymentKit.queryInventory(new String[] {"gems_100"});
        assertEquals(List.of("updateProductDetails gems_100 100 Gems 1.99 JPY",
                "purchaseSucceeded GPA.1 gems_100 " + base64(owned)), engine());
    }

    private InAppBillingActivity startPayment(String productId) {
        PaymentKit.startPayment(productId);
        // Robolectric records the intent instead of starting the activity, so the test builds
        // InAppBillingActivity from that intent itself.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InAppBillingActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(InAppBillingActivity.class, started).setup().get();
    }

    private void storeAnswers(InAppBillingActivity billing) {
        ShadowActivity shadow = shadowOf(billing);
        ShadowActivity.IntentForResult started;
        do {
            // Skips other activities the billing screen started until it reaches the stub store's
            // purchase intent.
            started = shadow.getNextStartedActivityForResult();
        } while (!IabHelper.ACTION_PURCHASE.equals(started.intent.getAction()));
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertTrue(billing.isFinishing());
    }

    @Test
    public void unpaidPurchaseIsCanceled() {
        storeAnswers(startPayment("gems_100"));
        // There is no markPaid call, so even RESULT_OK counts as cancelled, and the engine gets
        // the cancel message and then purchaseFinished false.
        assertEquals(List.of("callbackMessage PURCHASE_CANCELED: User canceled.", "purchaseFinished false"), engine());
    }

    @Test
    public void paidPurchaseSucceedsAndASecondLaunchIsRefusedMeanwhile() {
        IabHelper.markPaid("gems_100");
        InAppBillingActivity billing = startPayment("gems_100");
        // While the first flow is open, the second launch's activity finishes at once.
        assertTrue(startPayment("gems_500").isFinishing());
        storeAnswers(billing);
        List<String> received = engine();
        // The order ID is random, so it is read back from orderedPurchases, which holds only this
        // purchase.
        Purchase bought = PaymentKit.orderedPurchases.values().iterator().next();
        assertEquals(List.of("purchaseSucceeded " + bought.getOrderId() + " gems_100 " + base64(bought),
                "purchaseFinished true"), received);
        assertTrue(new String(Base64.decode(received.get(0).split(" ")[3], 0)).contains("\"developerPayload\":\"paymentPayload\""));
    }

    /**
     * The timeout fails the test if consuming during a flow blocks instead of retrying.
     */
    @Test(timeout = 10000)
    public void consumeDuringAPurchaseFlowRetriesWithoutBlockingTheUiThread() {
        IabHelper.addOwnedPurchase(new Purchase("GPA.1", "gems_100", "payload"));
        PaymentKit.queryInventory(new String[0]);
        InAppBillingActivity billing = startPayment("gems_500");
        // The stub refuses to consume while a flow is open, so the purchase is still held here.
        PaymentKit.consumeProduct("GPA.1");
        assertTrue(PaymentKit.orderedPurchases.containsKey("GPA.1"));
        storeAnswers(billing);
        // Advancing the looper clock by a second lets the later retry run after the flow has
        // closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(PaymentKit.orderedPurchases.containsKey("GPA.1"));
    }

    @Test
    public void resumeResendsPendingPurchasesUntilConsumed() {
        Purchase owned = new Purchase("GPA.1", "gems_100", "payload");
        IabHelper.addOwnedPurchase(owned);
        PaymentKit.queryInventory(new String[0]);
        assertEquals(List.of("purchaseSucceeded GPA.1 gems_100 " + base64(owned)), engine());

        IabHelper.markPaid("gems_500");
        storeAnswers(startPayment("gems_500"));
        engine();
        PaymentKit.resumePayment();
        // Nothing is resent until a consumeProduct call, even one for an unknown order ID; after
        // that, resuming gives two lines, and two purchases are held.
        assertEquals(List.of(), engine());
        PaymentKit.consumeProduct("GPA.unknown");
        PaymentKit.resumePayment();
        assertEquals(2, engine().size());

        // Copied first, because consumeProduct removes entries from orderedPurchases.
        for (Purchase purchase : new ArrayList<>(PaymentKit.orderedPurchases.values())) {
            PaymentKit.consumeProduct(purchase.getOrderId());
        }
        PaymentKit.resumePayment();
        assertEquals(List.of(), engine());
        PaymentKit.queryInventory(new String[0]);
        assertEquals(List.of(), engine());
    }
}
