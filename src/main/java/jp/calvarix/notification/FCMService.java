package jp.calvarix.notification;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.TimeUnit;

/***
 * FCM用コンポーネントサービス
 */
public class FCMService extends FirebaseMessagingService {

    /**
     * Log tag shared by this service and its static helpers.
     */
    public static final String TAG = "FCMService";
    /**
     * Preference key for the last token received in onNewToken. getDeviceToken falls back to it
     * when a fresh request fails.
     */
    public static final String PROPERTY_DEVICE_TOKEN = "device_token";

    public FCMService() {
    }

    /**
     * Firebase calls this when a token is issued or rotated, possibly while no Unity activity
     * exists.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "onNewToken(): token=" + token);

        // デバイストークンを保存（アプリ未起動時は Activity が無いためサービスのコンテキストを使う）
        storeDeviceToken(this, token);
    }

    /**
     * 端末保存領域にトークンを保持
     * @param context
     * @param token
     */
    public static void storeDeviceToken(Context context, String token) {

        final SharedPreferences prefs = getPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_DEVICE_TOKEN, token);
        // apply() writes to disk asynchronously. A read in the same process sees the new value at
        // once.
        editor.apply();
    }

    /**
     * デバイストークンを取得してコールバックに送る
     * @param callback
     */
    public static void getDeviceToken(final IGetDeviceTokenListener callback) {


        // プリファレンスに保存されているトークン
        final Activity activity = UnityPlayer.currentActivity;
        // Preferences are reached through the current Unity activity, so this needs
        // UnityPlayer.currentActivity to be set already.
        final SharedPreferences prefs = getPreferences(activity);
        // This is read before the request starts so the failure path can hand it back. It is ""
        // when no token was ever stored.
        final String old_token = prefs.getString(PROPERTY_DEVICE_TOKEN, "");

        // The channel is only created here, so on API 26 and above NotifyWorker's notifications
        // depend on this having run at least once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 通知用のチャンネル作成
            createOrUpdateChannel(activity);
        }

        // 最新のトークンをリクエスト
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        // インスタンスIDの取得に成功

                        String token = instanceIdResult.getToken();
                        Log.d(TAG, "getDeviceToken(): token=" + token);
                        // The fresh token goes to the caller but is not written to preferences
                        // here. Only onNewToken stores tokens.
                        callback.onGetToken(token);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // インスタンスIDの取得に失敗
                        Log.d(TAG, "getDeviceToken(): Get token failed");
                        // On failure the caller gets the last stored token instead of nothing.
                        callback.onGetToken(old_token);
                    }
                });
    }

    // Variables that are saved in the shared preferences.
    private static SharedPreferences getPreferences(Context context) {
        // The file is named after UnityPlayer's simple class name. Changing the name here would
        // leave tokens already stored out of reach.
        return context.getSharedPreferences(UnityPlayer.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * 通知チャンネルを生成/更新する
     * @param context
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private static void createOrUpdateChannel(Context context) {
        // getSystemService can return null. In that case no channel is made.
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null)
            return;

        final Resources r = context.getResources();
        // Both strings are looked up by name at run time. If a resource is missing, getIdentifier
        // gives 0 and getString throws Resources.NotFoundException.
        String channelId = r.getString(r.getIdentifier("default_notification_channel_id", "string", context.getPackageName()));
        String channelName = r.getString(r.getIdentifier("default_notification_channel_name", "string", context.getPackageName()));

        NotificationChannel channel = manager.getNotificationChannel(channelId);
        // Skip the call when the channel already exists under the same name. A different name
        // means the resource text has changed.
        if (channel != null && TextUtils.equals(channel.getName(), channelName))
            return;

        // Creating with an existing id updates its name. Android does not raise the importance of
        // an existing channel through this call.
        channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        manager.createNotificationChannel(channel);
    }

    // プッシュ通知受信時に呼ばれるコールバック
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "received data=" + remoteMessage.getData());
        // Missing keys are stored as null. NotifyWorker then falls back from message to default.
        Data inputData = new Data.Builder()
                .putString(NotifyWorker.MESSAGE, remoteMessage.getData().get(NotifyWorker.MESSAGE))
                .putString(NotifyWorker.DEFAULT, remoteMessage.getData().get(NotifyWorker.DEFAULT))
                .build();

        // プッシュ通知をバックグランドタスクで処理する
        scheduleJob(inputData);
    }

    /**
     * ジョブ実行予約
     * @param data
     */
    @SuppressLint("EnqueueWork")
    private void scheduleJob(Data data) {
        try {
            Constraints constraints;

            // Below API 24 the device-idle and content-trigger setters are left out. Either branch
            // imposes no real constraint, so the work can run at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                constraints = new Constraints.Builder()
                        // RequiredNetworkType:
                        //         The connectivity type required for the constraint to be met.
                        // Parameters:
                        //         requiredNetworkType:ジョブ実行時に必要なネットワークの種類
                        .setRequiredNetworkType(NetworkType.NOT_REQUIRED)

                        // RequiresCharging:
                        //         The charging state required for the constraint to be met.
                        //
                        // Parameters:
                        //         requiresCharging:ジョブ実行時に充電されていなければならない場合はtrue
                        .setRequiresCharging(false)

                        // RequiresBatteryNotLow:
                        //         The device's battery level required for the constraint to be met. When true,
                        //         the constraint will ensure that the battery level on the device is not at a low
                        //         level.
                        //
                        // Parameters:
                        //         requiresBatteryNotLow:trueなら、制約が満たされるために、デバイスのバッテリー残量は低くてはならない
                        .setRequiresBatteryNotLow(false)

                        // RequiresStorageNotLow:
                        //         The device's available storage required for the constraint to be met. When
                        //         true, the constraint will ensure that the available storage on the device is
                        //         not low.
                        //
                        // Parameters:
                        //         requiresStorageNotLow:trueの場合、制約が満たされるために、デバイス上の利用可能なストレージ容量は少なってはならない
                        .setRequiresStorageNotLow(false)

                        // RequiresDeviceIdle:
                        //         The device's idle state required for the constraint to be met. When true, the
                        //         constraint will ensure that the device is idle.
                        //
                        // Parameters:
                        //         requiresDeviceIdle:trueなら、デバイスはアイドル状態でなければならない
                        .setRequiresDeviceIdle(false)

                        // TriggerContentMaxDelay:
                        //         The maximum amount of additional time to delay a worker after a change to
                        //         content with the given ContentUri has been observed. Only works if one or more
                        //         ContentUris have been added.
                        //
                        // Parameters:
                        //         durationMillis:ContentUriの変化を監視している間のワーカーの最大遅延時間(ミリ秒)
                        //
                        // Parameter:
                        //         timeUnit:２番目の引数の時間単位
                        .setTriggerContentMaxDelay(0, TimeUnit.MILLISECONDS)

                        // TriggerContentUpdateDelay:
                        //         The time delay between a change to content with a given ContentUri and
                        //         scheduling a worker. Delaying may be necessary in cases where changes to a
                        //         content provider are made in batches. Does nothing if no ContentUris have been
                        //         added.
                        //
                        // Parameters:
                        //         durationMillis:変更を検出し、ワーカーのスケジュールを設定するまでにかかる時間(ミリ秒)
                        //
                        //         timeUnit:２番目の引数の時間単位
                        .setTriggerContentUpdateDelay(0, TimeUnit.MILLISECONDS)
                        .build();

            } else {

                constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                        .setRequiresCharging(false)
                        .setRequiresBatteryNotLow(false)
                        .setRequiresStorageNotLow(false)
                        .build();
            }

            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(NotifyWorker.class)
                    .setInputData(data)
                    .addTag(NotifyWorker.TAG)
                    .setConstraints(constraints)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10000, TimeUnit.MILLISECONDS)
                    .build();

            // There is one unique name with REPLACE. A newer push cancels an older one still
            // pending, so a burst shows only the latest message.
            WorkManager.getInstance(this).enqueueUniqueWork("notify-message", ExistingWorkPolicy.REPLACE, workRequest);

        } catch(Exception ex) {

            // Scheduling errors are logged and the push is dropped. Nothing is rethrown to
            // Firebase.
            Log.e(TAG, ex.getMessage());
            Log.e(TAG, ex.getStackTrace().toString());
        }
    }
}
