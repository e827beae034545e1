/*
 * Headless fragment that issues runtime permission requests and reports each result to Unity. Its
 * arguments, set by PermissionsDispatcher.initialize, name a callback object plus a grant method
 * and a deny method, and each answered permission is sent by name to one of those methods.
 */
package jp.calvarix.oclib;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class PermissionsRequestFragment extends Fragment {
	public static final String TAG = "perm_req_fragment";

	public static final String CALLBACK_GAME_OBJECT_KEY = "CallbackGameObject";
	public static final String CALLBACK_ON_GRANT_METHOD_KEY = "OnGrantCallbackMethod";
	public static final String CALLBACK_ON_DENY_METHOD_KEY = "OnDenyCallbackMethod";

	public static final int REQUEST_CODE = 9642;

	@TargetApi(Build.VERSION_CODES.M)
	public void requestPermission(String _permission) {
		// Below API 23 nothing is requested and no callback is ever sent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestPermissions(new String[]{_permission}, REQUEST_CODE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (requestCode != REQUEST_CODE) return;
		Bundle data = getArguments();

		// The two arrays are parallel: with [CAMERA, RECORD_AUDIO] and [GRANTED, DENIED], the
		// grant method receives CAMERA and the deny method receives RECORD_AUDIO, while empty
		// arrays send nothing.
		for (int i = 0; i < permissions.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				UnityPlayer.UnitySendMessage(data.getString(CALLBACK_GAME_OBJECT_KEY),
					data.getString(CALLBACK_ON_GRANT_METHOD_KEY), permissions[i]);
			} else {
				UnityPlayer.UnitySendMessage(data.getString(CALLBACK_GAME_OBJECT_KEY),
					data.getString(CALLBACK_ON_DENY_METHOD_KEY), permissions[i]);
			}
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
