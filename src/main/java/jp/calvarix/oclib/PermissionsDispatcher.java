/*
 * Static entry points for Unity to check and request Android runtime permissions. initialize must
 * run first: it attaches a UI-less PermissionsRequestFragment under its tag, with the callback
 * object and method names as its arguments. requestPermission later finds that fragment by tag on
 * the UI thread and lets it issue the request, while hasPermission only reads the current grant
 * state.
 */
package jp.calvarix.oclib;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

public class PermissionsDispatcher {
	public static void initialize(String callbackGameObject, String grantCallback, String denyCallback) {
		Bundle data = new Bundle();
		data.putString(PermissionsRequestFragment.CALLBACK_GAME_OBJECT_KEY, callbackGameObject);
		data.putString(PermissionsRequestFragment.CALLBACK_ON_GRANT_METHOD_KEY, grantCallback);
		data.putString(PermissionsRequestFragment.CALLBACK_ON_DENY_METHOD_KEY, denyCallback);
		PermissionsRequestFragment fragment = new PermissionsRequestFragment();
		fragment.setArguments(data);

		UnityPlayer.currentActivity.getFragmentManager()
			.beginTransaction()
			.add(fragment, PermissionsRequestFragment.TAG)
			.commit();
	}

	public static boolean hasPermission(String permission) {
		int permissionCheck = ContextCompat.checkSelfPermission(UnityPlayer.currentActivity,
			permission);
		return permissionCheck == PackageManager.PERMISSION_GRANTED;
	}

	public static void requestPermission(final String _permission) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PermissionsRequestFragment fragment = (PermissionsRequestFragment) UnityPlayer.currentActivity.getFragmentManager()
					.findFragmentByTag(PermissionsRequestFragment.TAG);
				// Relies on initialize having added the fragment under TAG, because the lookup
				// yields null otherwise.
				fragment.requestPermission(_permission);
			}
		});
	}
}
