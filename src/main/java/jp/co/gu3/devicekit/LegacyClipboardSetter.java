/*
 * Writes the text through the older text-only clipboard service, as a Runnable meant to run on the
 * UI thread.
 */
package jp.co.gu3.devicekit;

import android.app.Activity;
import android.content.Context;
import android.text.ClipboardManager;

/**
 * Puts the text on the clipboard (below API 11).
 */
class LegacyClipboardSetter implements Runnable {
	private final Activity activity;
	private final String text;

	LegacyClipboardSetter(Activity activity, String text) {
		this.activity = activity;
		this.text = text;
	}

	@SuppressWarnings("deprecation")
	public void run() {
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(text);
	}
}
