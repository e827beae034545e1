/*
 * Receives a URL-scheme launch, stores the URI's query string in SchemeArgs.Args, then opens the
 * Unity player activity and closes itself. onCreate saves this instance in a static field and
 * posts a message delayed by 10 ms; the static handler then starts the player activity, finishes
 * the saved instance and clears the field.
 */
package jp.calvarix.oclib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.unity3d.player.UnityPlayerNativeActivity;

public class IntentReceiveActivity extends Activity {
	private final static String NOTIFY_GAMEOBJECT_NAME = "UrlSchemeReceiver";
	
	// URLスキームを受け取ったActivity
	private static Activity mThisActivity = null;			
	
	// 指定時間待った後メインのActivityへ遷移する
    private static Handler mMoveActivityHandler = new Handler() {
    	// ハンドルメッセージ(10ミリ秒後に実行)
        public void handleMessage(Message msg) {
	        if (mThisActivity != null) {
	        	// メインのアクティビティに遷移
	        	Intent intent = new Intent(mThisActivity.getApplication() , UnityPlayerNativeActivity.class);
	        	mThisActivity.startActivity(intent);
	        	
	        	// 自身は終了する
	        	mThisActivity.finish();
	        	// With the field cleared, any later message does nothing until onCreate runs
	        	// again.
	        	mThisActivity = null;
	        }
        }
    };

    @Override 
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);

        // Appコンテキスト取得
        getApplicationContext();
        
        // URIクエリー取得(URLスキームからパラメータを取得)
        String query = getIntent().getData().getQuery();
		Log.d("UnityPlugin", "getQuery=" + query);
        
		SchemeArgs.Args = query;

		// 10ミリ秒後に遷移して画面を終了する
		mThisActivity = this;
		mMoveActivityHandler.sendEmptyMessageDelayed(0, 10);
    }

    //【Override】 戻るキーを無効化
    public void onBackPressed() {
	}
}
