/*
 * Callback that receives a device token once an asynchronous lookup finishes.
 */
package jp.calvarix.notification;

public interface IGetDeviceTokenListener {
    public void onGetToken(String token);
}
