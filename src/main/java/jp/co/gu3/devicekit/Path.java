/*
 * Resolves app storage directories, preferring external storage for data and cache when it is
 * mounted, creating each directory if needed and returning its absolute path, or null when
 * creation fails.
 */
package jp.co.gu3.devicekit;

import android.os.Environment;

import java.io.File;

public class Path {
	
	/**
	 * An existing path is accepted as is, even a plain file; otherwise mkdirs must succeed or null
	 * is returned.
	 */
	private static String ensureDirectory(File directory) {
		boolean result = true;
		if (!directory.exists()) {
			result = directory.mkdirs();
		}
		return result ? directory.getAbsolutePath() : null;
	}

	private static String ensureDirectory(String path) {
		File directory = new File(path);
		return ensureDirectory(directory);
	}

	public static String applicationDataPath() {
		File pathFile;
		String path;
		
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			pathFile = ActivityManager.getCurrentActivity().getExternalFilesDir("data");
			path = ensureDirectory(pathFile);
		} else {
			pathFile = ActivityManager.getCurrentActivity().getFilesDir();
			// The fallback keeps the same data subfolder name under internal files storage.
			path = ensureDirectory(pathFile.getAbsolutePath() + "/data");
		}
		return path;
	}

	public static String cachePath() {
		File pathFile;
		
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			pathFile = ActivityManager.getCurrentActivity().getExternalCacheDir();
		} else {
			pathFile = ActivityManager.getCurrentActivity().getCacheDir();
		}
		return ensureDirectory(pathFile);
	}

	/**
	 * Always internal, regardless of external storage state.
	 */
	public static String documentPath() {
		File file = ActivityManager.getCurrentActivity().getFilesDir();
		return ensureDirectory(file.getAbsolutePath() + "/documents");
	}	
}
