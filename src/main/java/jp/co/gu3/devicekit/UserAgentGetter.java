/*
 * Creates a WebView on the UI thread and stores its user agent in the static array of devicekit's
 * own System class, not java.lang.System, where getUserAgent keeps it.
 */
package jp.co.gu3.devicekit;

import android.app.Activity;
import android.webkit.WebView;

/**
 * Stores a WebView's user agent string in System.userAgent[0]. WebViews are made on the UI thread.
 */
class UserAgentGetter implements Runnable {
	private final Activity activity;

	UserAgentGetter(Activity activity) {
		this.activity = activity;
	}

	public void run() {
		System.userAgent[0] = new WebView(activity).getSettings().getUserAgentString();
	}
}
