/*
 * Stand-in for Google Play services' GcmListenerService: each start with a received GCM
 * intent calls the callback for its message type.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Each callback runs on the main thread inside onStartCommand, whereas the real service hands each
 * received intent to a background thread.
 */
public class GcmListenerService extends Service {
    public void onMessageReceived(String from, Bundle data) {
    }

    public void onDeletedMessages() {
    }

    public void onMessageSent(String msgId) {
    }

    public void onSendError(String msgId, String error) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String type = GoogleCloudMessaging.getInstance(this).getMessageType(intent);
        String msgId = intent.getStringExtra("google.message_id");
        if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(type)) {
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String from = data.getString("from");
            data.remove("from");
            onMessageReceived(from, data);
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(type)) {
            onDeletedMessages();
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_EVENT.equals(type)) {
            onMessageSent(msgId);
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(type)) {
            onSendError(msgId, intent.getStringExtra("error"));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
