// The hosts' part, played once under Robolectric: Unity starts its activity and hands it to the
// plug-in, the engine hands it to devicekit over JNI, then each side calls a few entry points.
// Run it with: mvn -q test -Dtest=HostExample
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;

import jp.calvarix.oclib.BuildInformationDetector;
import jp.calvarix.oclib.Notification;
import jp.calvarix.storageutils.StorageController;
import jp.co.gu3.devicekit.ActivityManager;
import jp.co.gu3.payment.PaymentKit;
import jp.co.gu3.payment.ShadowDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        // Builds, creates and resumes the activity under Robolectric. The plug-in reads
        // UnityPlayer.currentActivity and the engine's code reads devicekit's ActivityManager, so
        // both must hold this same instance before any entry point below runs.
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Reflection plays the engine's JNI call, which reaches the method whatever its Java
        // access; setAccessible lets this class reach it too.
        Method setCurrentActivity = ActivityManager.class.getDeclaredMethod("setCurrentActivity", Activity.class);
        setCurrentActivity.setAccessible(true);
        // The receiver is null because setCurrentActivity is static; invoking an instance method
        // with null would throw.
        setCurrentActivity.invoke(null, activity);

        // Unity's side
        Notification.showToastBottom("Hello from the plug-in");
        // ShadowToast records the latest toast, so its text can be read back without a screen.
        print("toast shown", ShadowToast.getTextOfLatestToast());
        // Each of the seven comma-separated lists after the threshold is matched against one build
        // value. evaluateEmulator is true only when the count of matches exceeds the threshold:
        // DetectorsTest gets a score of 3, which gives false at threshold 3 and true at 2.
        BuildInformationDetector detector = new BuildInformationDetector(3, "sdk,emulator", "genymotion", "generic", "generic", "emulator,sdk", "goldfish,ranchu", "generic");
        print("emulator score", detector.evaluateBuildInformation() + " of 7, emulator: " + detector.evaluateEmulator());
        // The storage state is set before the controller is made, as in UnityEntryPointsTest.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StorageController storage = new StorageController("orange01");
        // Write reports success as a boolean; Read gives "" for a key never written.
        print("storage write", storage.Write("greeting", "hello"));
        print("storage read", storage.Read("greeting"));

        // The engine's side
        print("language locale", jp.co.gu3.devicekit.System.getLanguageLocale());
        print("version name", jp.co.gu3.devicekit.Application.getVersionName());
        PaymentKit.init("no key");
        // Idling the main looper runs whatever init queued there, so its messages are logged
        // before they are read below.
        shadowOf(Looper.getMainLooper()).idle();
        // Each message meant for the engine is recorded as a log entry under ShadowDelegate.TAG.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ShadowDelegate.TAG)) {
            print("engine received", item.msg);
        }
    }

    private static void print(String what, Object value) {
        System.out.println(what + ": " + value);
    }
}
