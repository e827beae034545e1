/*
 * Exercises the plug-in's Unity entry points against a fresh UnityPlayerActivity for each test:
 * clipboard copy, toasts, the URL scheme handoff, permission results sent to a named game object,
 * the running-service lookup, and key-value storage. Messages meant for Unity are read back from
 * the UnityPlayer log tag, and system state is faked through Robolectric shadows.
 */
package jp.calvarix.oclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.calvarix.clipboardutils.ClipboardController;
import jp.calvarix.storageutils.StorageController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityEntryPointsTest {
    private Activity activity;

    @Before
    public void startUnity() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Entry points find the activity through UnityPlayer.currentActivity, so it is set before
        // every test.
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void copyToClipboardPutsTheTextOnTheClipboard() {
        new ClipboardController(activity).CopyToClipboard("invite-42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text becomes item 0 of the primary clip.
        assertEquals("invite-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void toastsShowWithTheGravityAndDurationAskedForAndReplaceEachOther() {
        Notification.showToastTop("first");
        Toast first = ShadowToast.getLatestToast();
        // showToastTop centres horizontally at the top and defaults to a long duration.
        assertEquals(Gravity.CENTER | Gravity.TOP, first.getGravity());
        assertEquals(Toast.LENGTH_LONG, first.getDuration());
        Notification.showToastBottom("second", 5, 7, Toast.LENGTH_SHORT);
        Toast second = ShadowToast.getLatestToast();
        // Showing a second toast cancels the first, so at most one is on screen at a time.
        assertTrue(shadowOf(first).isCancelled());
        assertEquals("second", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER | Gravity.BOTTOM, second.getGravity());
        assertEquals(5, second.getXOffset());
        assertEquals(7, second.getYOffset());
        assertEquals(Toast.LENGTH_SHORT, second.getDuration());
    }

    @Test
    public void urlSchemeStoresTheQueryAndOpensUnity() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("orange01://open?friend=abc"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest routes a browsable orange01 URL to IntentReceiveActivity.
        ComponentName receiver = view.resolveActivity(activity.getPackageManager());
        assertEquals(IntentReceiveActivity.class.getName(), receiver.getClassName());
        IntentReceiveActivity launched = Robolectric.buildActivity(IntentReceiveActivity.class, view).setup().get();
        // Idling 10 ms lets the activity's queued work run, which starts UnityPlayerNativeActivity
        // and finishes the receiver.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(UnityPlayerNativeActivity.class.getName(),
                shadowOf(launched).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launched.isFinishing());
        SchemeArgs args = new SchemeArgs();
        // SchemeArgs holds the query without its "?", and ClearArgs empties it to "".
        assertEquals("friend=abc", args.GetArgs());
        args.ClearArgs();
        assertEquals("", args.GetArgs());
    }

    @Test
    public void permissionResultsReachTheNamedGameObject() {
        assertFalse(PermissionsDispatcher.hasPermission(Manifest.permission.CAMERA));
        // Names the game object and the methods for granted and denied results; idling runs
        // whatever initialize queued.
        PermissionsDispatcher.initialize("PermissionReceiver", "OnGranted", "OnDenied");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(activity);
        String[] camera = {Manifest.permission.CAMERA};
        for (int answer : new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            PermissionsDispatcher.requestPermission(Manifest.permission.CAMERA);
            // Robolectric records the system permission request as an activity started for result,
            // which the test then answers: granted on the first round, denied on the second.
            Intent request = shadow.getNextStartedActivityForResult().intent;
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
            shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, camera)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {answer}));
        }
        List<String> sent = new ArrayList<>();
        // Each message sent to Unity appears as a log line under UnityPlayer.TAG, written as
        // object.method(argument).
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            sent.add(item.msg);
        }
        assertEquals(List.of("PermissionReceiver.OnGranted(android.permission.CAMERA)",
                "PermissionReceiver.OnDenied(android.permission.CAMERA)"), sent);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // hasPermission follows the actual grant state, not the results sent to Unity.
        assertTrue(PermissionsDispatcher.hasPermission(Manifest.permission.CAMERA));
    }

    /**
     * Builds a running-service entry with only a class name and a started flag.
     */
    private static ActivityManager.RunningServiceInfo service(String className, boolean started) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName("some.app", className);
        info.started = started;
        return info;
    }

    @Test
    public void existsServiceMatchesRunningServicesByWildcardList() {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(List.of(service("com.idle.Recorder", false),
                service("com.cheat.MacroService", true), service("com.tool.ScreenService", true)));
        // Patterns form a comma list in which an empty entry matches nothing and "*" is a
        // wildcard. The first started service that matches is returned.
        assertEquals("com.tool.ScreenService", ServicesExplorer.existsService("org.none,,com.tool.*Service"));
        // Two started services match "com.*Service", and the earlier one in the running list,
        // MacroService, is returned.
        assertEquals("com.cheat.MacroService", ServicesExplorer.existsService("com.*Service"));
        // "com.idle.Recorder" matches by name but is not started, and "Macro*Other" matches
        // nothing, so the result is null.
        assertNull(ServicesExplorer.existsService("com.idle.Recorder,com.cheat.Macro*Other"));
    }

    @Test
    public void storageWritesReadsAndDeletesValues() {
        // Storage is reported as mounted before the controller is made.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StorageController storage = new StorageController("orange01");
        assertTrue(storage.Write("user", "first"));
        // Overwriting a key succeeds, and non-ASCII text reads back unchanged.
        assertTrue(storage.Write("user", "Ünïcode"));
        assertEquals("Ünïcode", storage.Read("user"));
        // A missing key reads as "", not null.
        assertEquals("", storage.Read("missing"));
        assertTrue(storage.Delete("user"));
        assertEquals("", storage.Read("user"));
        // Delete reports true only while the key exists.
        assertFalse(storage.Delete("user"));
    }
}
