/*
 * Keeps one static current Activity and posts runnables to its UI thread, with a variant that
 * blocks the caller on a semaphore until the posted wrapper lets it go.
 */
package jp.co.gu3.devicekit;

import android.app.Activity;

import java.util.concurrent.Semaphore;

public class ActivityManager {

	static Activity currentActivity;
	
	static void runOnUiThread(Runnable runnable) {
		currentActivity.runOnUiThread(runnable);
	}

	static void runOnUiThreadAndWait(Runnable runnable) throws InterruptedException {
		Semaphore semaphore = new Semaphore(1);
		semaphore.acquire();
		ReleasingRunnable wrapper = new ReleasingRunnable(runnable, semaphore);
		currentActivity.runOnUiThread(wrapper);
		// Blocks here until the permit taken above is released.
		semaphore.acquire();
		semaphore.release();
	}

	public static Activity getCurrentActivity() {
		return currentActivity;
	}
	
	static void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}
}
