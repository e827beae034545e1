/*
 * Reports device facts on demand: memory figures from the platform activity service, free space on
 * external storage, a locale string, the JVM proxy settings, and a user agent cached in a
 * one-element array after one blocking fetch on the UI thread.
 */
package jp.co.gu3.devicekit;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.util.Locale;

public class System {
	static String[] userAgent = {null};
	
	public static long getAvailableMemoryBytes() {
		android.app.ActivityManager.MemoryInfo memoryInfo = new android.app.ActivityManager.MemoryInfo();
		android.app.ActivityManager activityManager = (android.app.ActivityManager)ActivityManager.getCurrentActivity().getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(memoryInfo);
		return memoryInfo.availMem;
	}

	public static long getAvailableStorageBytes() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		int version = Build.VERSION.SDK_INT;
		long bytes;
		// Older SDKs only offer int getters; both values are widened to long before multiplying,
		// so 2,000,000 blocks of 4096 bytes give 8,192,000,000 without int overflow.
		if (Build.VERSION_CODES.JELLY_BEAN_MR2 > version) {
			long availableBlockCount = stat.getAvailableBlocks();
			long blockSize = stat.getBlockSize();
			bytes = availableBlockCount * blockSize;
		} else {
			long availableBlockCount = stat.getAvailableBlocksLong();
			long blockSize = stat.getBlockSizeLong();
			bytes = availableBlockCount * blockSize;
		}
		return bytes;
	}

	public static String getLanguageLocale() {
		String country = Locale.getDefault().getCountry();
		String language = Locale.getDefault().getLanguage();
		// For language en and country US this yields en.en_US; an empty country leaves a trailing
		// underscore.
		return language + "." + language + "_" + country;
	}

	public static String getSystemProxyURL() {
		String port = java.lang.System.getProperty("http.proxyPort");
		String host = java.lang.System.getProperty("http.proxyHost");
		// Both properties must be set; the result is host:port with no scheme.
		if (null == port || null == host) {
			return null;
		}
		return host + ":" + port;
	}
	
	public static long getThresholdMemoryBytes() {
		android.app.ActivityManager.MemoryInfo memoryInfo = new android.app.ActivityManager.MemoryInfo();
		android.app.ActivityManager activityManager = (android.app.ActivityManager)ActivityManager.getCurrentActivity().getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(memoryInfo);
		return memoryInfo.threshold;
	}
	
	public static String getUserAgent() throws InterruptedException {
		// A null after the wait is returned as is, and the fetch is tried again on the next call.
		if (null == userAgent[0]) {
			ActivityManager.runOnUiThreadAndWait(new UserAgentGetter(ActivityManager.getCurrentActivity()));
		}
		return userAgent[0];
	}

}
