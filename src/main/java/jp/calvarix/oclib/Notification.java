package jp.calvarix.oclib;

import android.view.Gravity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class Notification{
	private static Toast _toast;

	// あんどろいど あぷりの　とーすと　ひょうじ
	// UnityPlayer.currentActivity が設定されていることが必要
	/**
	 * Method to Show Android-Toast on Unity
	 * @param text 表示テキスト
	 * @param xoffset X位置
	 * @param yoffset Y位置
	 * @param length 0 or 1
	 * @param gvh 水平方向のGravity
	 * @param gv 垂直方向のGravity
	 */
	public static void showToast(String text, int xoffset, int yoffset, int length, int gvh, int gv){
		// Cancelling the previous toast makes a new call replace the one on screen instead of
		// queueing behind it.
		if (_toast != null){
			_toast.cancel();
		}
		// length is used directly as the Toast duration: 0 is LENGTH_SHORT, 1 is LENGTH_LONG.
		_toast = Toast.makeText(UnityPlayer.currentActivity, text, length);
		// Horizontal and vertical gravity are OR'd into one value, e.g. CENTER|TOP. The offsets
		// move the toast from that anchor.
		_toast.setGravity(gvh	// 水平揃え
						|gv		// 垂直揃え（48..上, 80..下）
						, xoffset	// x
						, yoffset	// y
						);
		_toast.show();
	}

	public static void showToastTop(String text, int xoffset, int yoffset, int length){
		showToast(text, xoffset, yoffset, length, Gravity.CENTER, Gravity.TOP);
	}
	public static void showToastTop(String text, int xoffset, int yoffset){
		// The shorter overloads default to long duration and zero offsets.
		showToastTop(text, xoffset, yoffset, Toast.LENGTH_LONG);
	}
	public static void showToastTop(String text){
		showToastTop(text, 0, 0);
	}

	public static void showToastBottom(String text, int xoffset, int yoffset, int length){
		showToast(text, xoffset, yoffset, length, Gravity.CENTER, Gravity.BOTTOM);
	}
	public static void showToastBottom(String text, int xoffset, int yoffset){
		showToastBottom(text, xoffset, yoffset, Toast.LENGTH_LONG);
	}
	public static void showToastBottom(String text){
		showToastBottom(text, 0, 0);
	}
}
