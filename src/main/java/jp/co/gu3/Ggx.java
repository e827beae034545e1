/*
 * Gives the engine's Java side two helpers: posting a runnable to the main looper without waiting
 * for it, and reading the activity held by devicekit's ActivityManager.
 */
package jp.co.gu3;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Shared helpers of the engine's Java side.
 */
public class Ggx {

	public static void runOnMainThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * The activity that the engine set through devicekit.ActivityManager.
	 */
	public static Activity getCurrentActivity() {
		return jp.co.gu3.devicekit.ActivityManager.getCurrentActivity();
	}
}
