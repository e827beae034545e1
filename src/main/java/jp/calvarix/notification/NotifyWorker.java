/*
 * Background job that turns the message and default strings, which FCMService copies from a push
 * payload, into one system notification that opens the Unity player activity when tapped. doWork
 * picks the message text, falls back to the default text when the message is null or empty, and
 * reports success whatever happens, so WorkManager never retries it. showNotification finds the
 * channel id and the small icon by resource name at runtime. It always posts under the same
 * notification id.
 */
package jp.calvarix.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.unity3d.player.UnityPlayerActivity;

public class NotifyWorker extends Worker {

    public static final String TAG = "NotifyWorker";

    /**
     * A fixed id means each new notification replaces the one this class posted before, so at most
     * one is shown at a time.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Fixed request code with FLAG_UPDATE_CURRENT, so every notification reuses one PendingIntent
     * and updates its extras.
     */
    private static final int REQUEST_CODE = 1001;

    /**
     * Payload keys that FCMService reads from the push data and this worker reads back from its
     * input data.
     */
    public static final String MESSAGE = "message";
    public static final String DEFAULT = "default";

    public NotifyWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {

        try {

            // If both strings are missing or empty, the notification still posts with no text.
            final Data data = getInputData();

            // プッシュ通知を表示
            // プッシュメッセージが空であれば default の文章で通知する
            if (TextUtils.isEmpty(data.getString(MESSAGE)))
                showNotification(getApplicationContext(), data.getString(DEFAULT));
            else
                showNotification(getApplicationContext(), data.getString(MESSAGE));

        } catch(Exception ex) {

            // Errors are only logged; the return in finally reports success anyway, so the
            // exponential backoff set when the job is enqueued never comes into play.
            Log.e(TAG, ex.getMessage());
            Log.e(TAG, ex.getStackTrace().toString());

        } finally {

            // 失敗しても再試行はしない
            return Result.success();
        }
    }

    /**
     * 通知を表示
     * @param context
     * @param title
     * @param message
     */
    public static void showNotification(Context context, String title, String message) {

        Intent intent = new Intent(context, UnityPlayerActivity.class);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent contentIntent = PendingIntent.getActivity(context, REQUEST_CODE, intent, flags);

        final Resources r = context.getResources();
        // Must resolve to the same channel id FCMService creates on Android O and later, or the
        // notification targets a channel that doesn't exist.
        String channelId = r.getString(r.getIdentifier("default_notification_channel_id", "string", context.getPackageName()));

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context.getApplicationContext(), channelId)
                    .setContentIntent(contentIntent)
                    .setContentText(message)
                    .setContentTitle(title)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setAutoCancel(true);

        // getIdentifier returns 0 when no drawable has this name.
        builder.setSmallIcon(r.getIdentifier("notification_icon", "drawable", context.getPackageName()));
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * 通知を表示
     * @param context
     * @param message
     */
    public static void showNotification(Context context, String message) {
        // Passes an empty title, so only the message text is shown.
        showNotification(context, "", message);
    }
}
