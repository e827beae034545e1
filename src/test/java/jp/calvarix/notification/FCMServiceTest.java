/*
 * Exercises FCMService under Robolectric in three ways. New tokens are stored in the UnityPlayer
 * shared preferences. getDeviceToken answers through a callback that runs on the main looper with
 * the issued, an empty or the stored token. A data push becomes a notification once WorkManager's
 * scheduled job is run by hand. The tests share the application context and a token list that
 * deviceToken drains after each answer.
 */
package jp.calvarix.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.impl.background.systemjob.SystemJobService;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> tokens = new ArrayList<>();

    @After
    public void answerRequestsAgain() {
        // Failing requests are switched off after every test so that the failure mode never
        // reaches the next one.
        FirebaseInstanceId.getInstance().failRequests(false);
    }

    private String storedToken() {
        // Reads the same file and key the service writes; null when nothing is stored.
        return context.getSharedPreferences("UnityPlayer", Context.MODE_PRIVATE).getString("device_token", null);
    }

    @Test
    public void newTokenIsStoredInUnityPlayersPreferences() {
        // onNewToken is called directly on a created service, the way Firebase delivers a new
        // token.
        Robolectric.buildService(FCMService.class).create().get().onNewToken("token-1");
        assertEquals("token-1", storedToken());
    }

    private String deviceToken() {
        // The answer arrives through the callback only once the main looper is idled, and exactly
        // one answer is expected per request.
        FCMService.getDeviceToken(tokens::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tokens.size());
        // Removing the answer leaves the list empty for the next request's size check.
        return tokens.remove(0);
    }

    @Test
    public void deviceTokenComesFromInstanceIdOrFallsBackToTheStoredOne() {
        // A current Unity activity is set before the first request. After that request the default
        // channel exists, named "Notices" with high importance.
        UnityPlayer.currentActivity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        String issued = deviceToken();
        assertNotEquals("", issued);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel("orange01_default");
        assertEquals("Notices", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // With requests failing and nothing stored, the answer is "", so getDeviceToken did not
        // itself store the token issued above. Once a token is stored, it becomes the fallback.
        FirebaseInstanceId.getInstance().failRequests(true);
        assertEquals("", deviceToken());
        FCMService.storeDeviceToken(context, "stored");
        assertEquals("stored", deviceToken());
    }

    // Plays Android's JobScheduler: it starts WorkManager's job service for each job scheduled.
    private void runScheduledJobs() {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // One job service handles every pending job; each job's id and extras are what WorkManager
        // needs to find the work.
        SystemJobService service = Robolectric.buildService(SystemJobService.class).create().get();
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                    false, false, false, null, null, null));
        }
    }

    /**
     * Delivers a data message carrying "message" and "default", then polls up to 500 rounds of 10
     * ms for a notification. Scheduled jobs are run every tenth round because the worker is
     * enqueued asynchronously.
     */
    private android.app.Notification push(String message, String fallback) throws InterruptedException {
        Map<String, String> data = new HashMap<>();
        data.put("message", message);
        data.put("default", fallback);
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (int i = 0; i < 500 && shadowOf(manager).getAllNotifications().isEmpty(); i++) {
            if (i % 10 == 0) {
                runScheduledJobs();
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The notification is expected under id 1.
        android.app.Notification shown = shadowOf(manager).getNotification(1);
        // Cancelling everything keeps the polling loop's empty check valid for the next push.
        manager.cancelAll();
        return shown;
    }

    @Test
    public void pushMessageIsShownByNotifyWorkerOnTheDefaultChannel() throws InterruptedException {
        // Registers the androidx startup provider under the package's authority, so the
        // initializers it runs, WorkManager's among them, are in place before any push.
        Robolectric.setupContentProvider(InitializationProvider.class, "jp.co.gu3.orange01.androidx-startup");
        android.app.Notification shown = push("Stamina is full", "Come back");
        assertEquals("Stamina is full", shadowOf(shown).getContentText().toString());
        assertEquals("orange01_default", shown.getChannelId());
        // Tapping the notification opens UnityPlayerActivity.
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // An empty "message" makes the notification show the "default" value instead.
        assertEquals("Come back", shadowOf(push("", "Come back")).getContentText().toString());
    }
}
