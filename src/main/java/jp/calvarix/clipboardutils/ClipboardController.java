/*
 * Copies text to the system clipboard through the legacy text-only clipboard service, doing the
 * work on the host Activity's UI thread.
 */
package jp.calvarix.clipboardutils;

import android.app.Activity;
import android.content.Context;
import android.text.ClipboardManager;

public class ClipboardController {

    private final Activity activity;
    private final Context context;

    public ClipboardController(Activity mainActivity) {
        this.activity = mainActivity;
        this.context = this.activity.getApplicationContext();
    }

    @SuppressWarnings("deprecation")
    public void CopyToClipboard(final String text){
        // The copy is posted to the UI thread, so the method returns before the text is set, and a
        // failure is only printed and never reaches the caller.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(text);
                }catch(Exception ex){
                    // 例外は出力のみで終わらせる
                    System.out.println(ex);
                }
            }
        });
    }
}
