/*
 * Callback that receives a detector's verdict: true means an emulator is suspected.
 */
package jp.calvarix.oclib;

public interface IEmulatorDetectReceiver {
    public void onReceived(boolean result);
}
