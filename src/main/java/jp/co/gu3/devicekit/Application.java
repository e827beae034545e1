/*
 * Exposes static device and app helpers that all act through the Activity held by ActivityManager:
 * a derived client id, the advertising id, package details, clipboard access, mail and URL
 * launching, and screen sleep control. Clipboard calls pick a legacy or current runnable by SDK
 * level and block until it has run on the UI thread, passing results back through a one-element
 * array; auto-sleep is posted without waiting.
 */
package jp.co.gu3.devicekit;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class Application {

	public static String[] userAgent = {null};
	
	/**
	 * Derives a stable id: the ANDROID_ID is lowercased and rejected with a null result when
	 * absent, shorter than 15 characters, or equal to one fixed value; otherwise package name,
	 * model and id are concatenated and hashed into a name-based UUID, so the same inputs always
	 * give the same string.
	 */
	public static String getClientId() {
		String serialNumber = Settings.Secure.getString(ActivityManager.getCurrentActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		if (null == serialNumber) return null;
		serialNumber = serialNumber.toLowerCase();
		if (15 > serialNumber.length()) return null;
		if (serialNumber.equals("9774d56d682e549c")) return null;
		
		String id = getPackageName() + Build.MODEL + serialNumber;
		return UUID.nameUUIDFromBytes(id.getBytes()).toString();
	}
	
	public static String getClipboard() throws InterruptedException {
		// One-element array the getter fills on the UI thread; it is read only after the wait
		// returns.
		String[] recv = {null};
		int version = Build.VERSION.SDK_INT;
		if (Build.VERSION_CODES.HONEYCOMB > version) {
			ActivityManager.runOnUiThreadAndWait(new LegacyClipboardGetter(ActivityManager.getCurrentActivity(), recv));
			
		} else {
			ActivityManager.runOnUiThreadAndWait(new ClipboardGetter(ActivityManager.getCurrentActivity(), recv));
		}
		return recv[0];
	}

	public static String getIdfa() throws GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException, IOException {
		try {
			return AdvertisingIdClient.getAdvertisingIdInfo(ActivityManager.getCurrentActivity()).getId();
		} catch (Exception e) {
			// Any failure is logged under the tag idfa and rethrown unchanged to the caller.
			Log.e("idfa", e.toString() + ": " + e.getMessage());
			throw e;
		}
	}
	
	public static PackageInfo getPackageInfo() {
		try {
			PackageManager packageManager = ActivityManager.getCurrentActivity().getPackageManager();
			return packageManager.getPackageInfo(ActivityManager.getCurrentActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
	
	public static String getPackageName() {
		return ActivityManager.getCurrentActivity().getPackageName();
	}
	
	public static String getVersionName() {
		return getPackageInfo().versionName;
	}
	
	public static boolean launchMailer(String recepto, String subject, String message) {
		boolean launched = true;
		// The recipient is concatenated without encoding; the result is false only when no
		// activity can handle the mailto intent.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + recepto));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		try {
			ActivityManager.getCurrentActivity().startActivity(intent);
		} catch (ActivityNotFoundException actException) {
			launched = false;
		}
		return launched;
	}
	
	public static boolean openMarket(String applicationId) {
		return openUrl("market://details?id=" + applicationId);
	}
	
	public static boolean openUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try { 
			ActivityManager.getCurrentActivity().startActivity(intent);
		} catch (ActivityNotFoundException actException) {
			return false;
		}
		return true;
	}
	
	public static void setAutoSleep(boolean isEnabled) {
		// Posted without waiting, so the setting may not be applied yet when this returns.
		ActivityManager.runOnUiThread(new AutoSleepSetter(isEnabled, ActivityManager.getCurrentActivity()));
	}
	
	public static void setClipboard(String string) throws InterruptedException {
		Runnable runnable;
		int version = Build.VERSION.SDK_INT;
		if (Build.VERSION_CODES.HONEYCOMB > version) {
			runnable = new LegacyClipboardSetter(ActivityManager.getCurrentActivity(), string);
		} else {
			runnable = new ClipboardSetter(ActivityManager.getCurrentActivity(), string);
		}
		// Blocks until the setter has run on the UI thread.
		ActivityManager.runOnUiThreadAndWait(runnable);
	}
}
