package jp.obririx.unity.plugin;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import jp.obririx.unity.Log;

/**
 * Receives GCM downstream messages. Every callback calls super so the base-class behaviour is
 * kept.
 */
public class GCMListenerService extends GcmListenerService {

    @Override
    public void onCreate() {
        Log.i("LOG", "onCreate");
        super.onCreate();
    }

    /**
     * Called when a message is received from the GCM server.
     * from is the sender ID of the server that sent the message,
     * data the actual message that was sent to the application.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.i("LOG", "onMessageReceived");
        super.onMessageReceived(from, data);
        RecvNotification(data);
    }

    /**
     * Called when the GCM server reports that messages for the application were deleted.
     */
    @Override
    public void onDeletedMessages() {
        Log.i("LOG", "onDeletedMessages");
        super.onDeletedMessages();
    }

    /**
     * Called when an upstream message has been accepted for delivery.
     * msgId the ID of the message as sent by the application.
     */
    @Override
    public void onMessageSent(String msgId) {
        Log.i("LOG", "onMessageSent");
        super.onMessageSent(msgId);
    }

    /**
     * Called when an upstream message could not be delivered.
     * msgId the ID of the message as sent by the application, error the reason for non delivery.
     */
    @Override
    public void onSendError(String msgId, String error) {
        Log.i("LOG", "onSendError");
        super.onSendError(msgId, error);
    }

    /**
     * Shows a notification only when the payload has "message", but forwards any non-empty bundle
     * to PushNotification.RecvNotification.
     */
    protected void RecvNotification(Bundle bundle) {
        // メッセージがあれば通知を表示し、受信内容を渡す
        if (!bundle.isEmpty()) {
            if ( bundle.containsKey("message") ) {
                // Without "notificationId", the current time cast to int is used. Each message
                // then gets its own notification instead of replacing the previous one.
                int notificationId = bundle.getInt("notificationId", (int) System.currentTimeMillis());
                String ticker = bundle.getString("ticker");
                String title = bundle.getString("title");
                String message = bundle.getString("message");
                PushNotification.ShowNotification(this, notificationId, ticker, title, message);
            }
            PushNotification.RecvNotification(bundle);
        }
    }

}
