/*
 * Reads the primary clip's first item as text into a caller-supplied one-element array, because
 * run() cannot return a value. The caller reads recv[0] only after this has run on the UI thread.
 */
package jp.co.gu3.devicekit;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Puts the clipboard's text into recv[0] (API 11 and above).
 */
class ClipboardGetter implements Runnable {
	private final Activity activity;
	private final String[] recv;

	ClipboardGetter(Activity activity, String[] recv) {
		this.activity = activity;
		this.recv = recv;
	}

	public void run() {
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard.getPrimaryClip();
		// A missing or empty clip leaves recv[0] as the caller set it.
		if (clip != null && clip.getItemCount() > 0) {
			// coerceToText also turns a non-text item, such as a URI, into text.
			recv[0] = clip.getItemAt(0).coerceToText(activity).toString();
		}
	}
}
