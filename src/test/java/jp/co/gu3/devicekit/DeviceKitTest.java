/*
 * Exercises devicekit's Application, Path and System entry points with an activity set the way the
 * engine sets it. Clipboard, auto-sleep and user-agent calls go through the UI-thread runnables.
 * Locale and proxy properties are JVM-wide, so the After hook resets them. The devicekit System
 * class shadows java.lang.System here, which is why JVM properties use the full name.
 */
package jp.co.gu3.devicekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DeviceKitTest {
    private Activity activity;

    @Before
    public void engineSetsTheCurrentActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The test shares devicekit's package, so it calls setCurrentActivity directly.
        ActivityManager.setCurrentActivity(activity);
    }

    @After
    public void restoreLocaleAndProxy() {
        Locale.setDefault(Locale.US);
        java.lang.System.clearProperty("http.proxyHost");
        java.lang.System.clearProperty("http.proxyPort");
    }

    private void androidId(String id) {
        // ANDROID_ID is written into Robolectric's secure settings, where getClientId reads it.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    @Test
    public void clientIdIsANameBasedUuidOfPackageModelAndAndroidId() {
        ShadowBuild.setModel("SO-01L");
        androidId("0123456789ABCDEF");
        // The client id is the name-based UUID of the package name, the model and the lower-cased
        // ANDROID_ID joined: "jp.co.gu3.orange01" + "SO-01L" + "0123456789abcdef".
        assertEquals(UUID.nameUUIDFromBytes("jp.co.gu3.orange01SO-01L0123456789abcdef".getBytes()).toString(),
                Application.getClientId());
        androidId(null);
        // A null ANDROID_ID gives no client id.
        assertNull(Application.getClientId());
        androidId("0123456789abcd");
        // A 14-character id is rejected as well.
        assertNull(Application.getClientId());
        androidId("9774D56D682E549C");
        // This particular 16-character id is also rejected.
        assertNull(Application.getClientId());
    }

    @Test
    public void packageFactsComeFromTheManifest() throws Exception {
        assertEquals("jp.co.gu3.orange01", Application.getPackageName());
        assertEquals("jp.co.gu3.orange01", Application.getPackageInfo().packageName);
        assertEquals("1.0.0", Application.getVersionName());
        // The idfa is whatever AdvertisingIdClient reports for the activity.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), Application.getIdfa());
    }

    @Test
    public void clipboardRoundTripsThroughTheUiThread() throws InterruptedException {
        Application.setClipboard("gift code");
        // The text comes back through both clipboard runnables, each run on the UI thread.
        assertEquals("gift code", Application.getClipboard());
    }

    @Test
    public void mailerMarketAndUrlStartTheirIntents() {
        assertTrue(Application.launchMailer("support@example.com", "Help", "Body"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("mailto:support@example.com", mail.getDataString());
        assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));
        // With activity checking on, an intent that nothing in the package declares fails to
        // resolve, so launchMailer and openMarket return false. openUrl still succeeds because the
        // app itself handles the orange01 scheme.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(Application.launchMailer("support@example.com", "Help", "Body"));
        assertTrue(Application.openUrl("orange01://open"));
        assertEquals("orange01://open", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(Application.openMarket("jp.co.gu3.orange01"));
        shadowOf(activity.getApplication()).checkActivities(false);
        assertTrue(Application.openMarket("jp.co.gu3.orange01"));
        assertEquals("market://details?id=jp.co.gu3.orange01", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void autoSleepTogglesKeepScreenOn() {
        Application.setAutoSleep(false);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Application.setAutoSleep(true);
        // setAutoSleep(true) clears the flag that false had set.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void pathsAreExistingFoldersOnExternalStorageWhenMounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // When storage is mounted, the data and cache paths are external.
        assertEquals(activity.getExternalFilesDir("data").getAbsolutePath(), Path.applicationDataPath());
        assertEquals(activity.getExternalCacheDir().getAbsolutePath(), Path.cachePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // When unmounted, data falls back to filesDir/data and cache to cacheDir; documents always
        // sits under filesDir.
        assertEquals(activity.getFilesDir() + "/data", Path.applicationDataPath());
        assertEquals(activity.getCacheDir().getAbsolutePath(), Path.cachePath());
        assertEquals(activity.getFilesDir() + "/documents", Path.documentPath());
        for (String path : new String[] {Path.applicationDataPath(), Path.cachePath(), Path.documentPath()}) {
            // Every returned path is created as a directory, not just named.
            assertTrue(new File(path).isDirectory());
        }
    }

    @Test
    public void systemReportsMemoryStorageLocaleAndProxy() {
        android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
        memory.availMem = 3_000_000_000L;
        memory.threshold = 200_000_000L;
        shadowOf(activity.getSystemService(android.app.ActivityManager.class)).setMemoryInfo(memory);
        // Available memory and the low-memory threshold pass straight through from MemoryInfo.
        assertEquals(3_000_000_000L, System.getAvailableMemoryBytes());
        assertEquals(200_000_000L, System.getThresholdMemoryBytes());
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4_000_000, 3_000_000, 2_000_000);
        // Uses available blocks rather than free blocks, times a 4096-byte block: 2,000,000 × 4096
        // = 8,192,000,000 bytes.
        assertEquals(2_000_000L * 4096, System.getAvailableStorageBytes());
        Locale.setDefault(Locale.JAPAN);
        // Language, a dot, then the full locale.
        assertEquals("ja.ja_JP", System.getLanguageLocale());
        java.lang.System.setProperty("http.proxyHost", "proxy.local");
        // A proxy host without a port gives null; with both set, the result is "host:port".
        assertNull(System.getSystemProxyURL());
        java.lang.System.setProperty("http.proxyPort", "8080");
        assertEquals("proxy.local:8080", System.getSystemProxyURL());
    }

    @Test
    public void userAgentIsAWebViewsAndKeptAfterTheFirstCall() throws InterruptedException {
        // The cached agent is cleared first so that getUserAgent must create a WebView. Setting
        // "kept" shows that a cached value is returned as is. It is cleared again at the end
        // because the array is static and shared across tests.
        System.userAgent[0] = null;
        assertEquals(new WebView(activity).getSettings().getUserAgentString(), System.getUserAgent());
        System.userAgent[0] = "kept";
        assertEquals("kept", System.getUserAgent());
        System.userAgent[0] = null;
    }
}
