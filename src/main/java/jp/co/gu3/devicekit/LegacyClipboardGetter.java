/*
 * Copies the text of the older text-only clipboard service into the caller's one-element array,
 * for the caller to read once the runnable has run.
 */
package jp.co.gu3.devicekit;

import android.app.Activity;
import android.content.Context;
import android.text.ClipboardManager;

/**
 * Puts the clipboard's text into recv[0] (below API 11).
 */
class LegacyClipboardGetter implements Runnable {
	private final Activity activity;
	private final String[] recv;

	LegacyClipboardGetter(Activity activity, String[] recv) {
		this.activity = activity;
		this.recv = recv;
	}

	@SuppressWarnings("deprecation")
	public void run() {
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		CharSequence text = clipboard.getText();
		// A null clipboard text leaves recv[0] as the caller set it.
		if (text != null) {
			recv[0] = text.toString();
		}
	}
}
