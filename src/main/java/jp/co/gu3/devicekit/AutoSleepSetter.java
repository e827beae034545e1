/*
 * Sets or clears the activity window's keep-screen-on flag, packaged as a Runnable so that it can
 * be run on the UI thread, where window changes belong.
 */
package jp.co.gu3.devicekit;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Lets the screen sleep when auto sleep is enabled, keeps it on otherwise.
 */
class AutoSleepSetter implements Runnable {
	private final boolean isEnabled;
	private final Activity activity;

	AutoSleepSetter(boolean isEnabled, Activity activity) {
		this.isEnabled = isEnabled;
		this.activity = activity;
	}

	public void run() {
		// Enabled auto sleep clears the flag and disabled adds it, so setAutoSleep(false) keeps
		// the screen on, as DeviceKitTest checks.
		if (isEnabled) {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
}
