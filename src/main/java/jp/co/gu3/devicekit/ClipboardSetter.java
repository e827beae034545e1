/*
 * Replaces the primary clip with a single plain-text item, as a Runnable the caller hands to the
 * UI thread.
 */
package jp.co.gu3.devicekit;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Puts the text on the clipboard (API 11 and above).
 */
class ClipboardSetter implements Runnable {
	private final Activity activity;
	private final String text;

	ClipboardSetter(Activity activity, String text) {
		this.activity = activity;
		this.text = text;
	}

	public void run() {
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// "text" is only the clip's label; getters read item 0's content, not the label.
		clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
	}
}
