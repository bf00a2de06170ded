/*
 * Handles intents delivered to this background service. Local-notification actions go straight to
 * notification handling, while other intents are classified by their GCM message type: send errors
 * and deleted notices are only logged, and ordinary messages are handled. Handling a non-empty
 * bundle that has a "message" key posts a system notification, and every non-empty bundle is then
 * passed to PushNotification.RecvNotification.
 */
package jp.obririx.unity.plugin;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import jp.obririx.unity.Log;

public class GCMIntentService extends IntentService {


	public GCMIntentService() {
		super("IntentService");

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Context context = this;
		// Uses the application context of Unity's current activity when one exists, otherwise the
		// service itself.
		Activity currentActivity = UnityPlayer.currentActivity;
		if (currentActivity != null) {
			context = currentActivity.getApplicationContext();
		}

		Log.i("LOG", "onHandleIntent");
		
		Bundle extras = intent.getExtras();
		String action = intent.getAction();
		if(PushNotification.ACTION_LOCAL_NOTIFICATION.equals(action)){
			RecvNotification(extras);
		}
		else {
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
			String messageType = gcm.getMessageType(intent);
	
			if (!extras.isEmpty()) {
				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
					Log.e("LOG", "messageType(error): " + messageType + ",body:" + extras.toString());
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
					Log.e("LOG", "messageType(deleted): " + messageType + ",body:" + extras.toString());
	
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
					Log.e("LOG", "messageType(message): " + messageType + ",body:" + extras.toString());
	
					RecvNotification(extras);
				}
	
			}
			// Runs for every intent on this branch, including empty or error ones;
			// local-notification intents skip it.
			GCMBroadcastReceiver.completeWakefulIntent(intent);
		}
	}

	protected void RecvNotification(Bundle extras) {

		if (extras.isEmpty()) {
			return;
		}

		if (extras.containsKey("message")) {
			// Without an id, the truncated millisecond time is used, so successive notifications
			// usually get distinct ids.
			int notificationId = extras.getInt("notificationId", (int) System.currentTimeMillis());
			String ticker = extras.getString("ticker");
			String title = extras.getString("title");
			String message = extras.getString("message");

			PushNotification.ShowNotification(this, notificationId, ticker, title, message);
		}

		PushNotification.RecvNotification(extras);

	}

}
