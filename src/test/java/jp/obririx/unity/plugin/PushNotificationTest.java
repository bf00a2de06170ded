/*
 * Exercises PushNotification and its GCM receiver and services under Robolectric. It checks the
 * notifications posted to the shadowed NotificationManager, the alarms in the shadowed
 * AlarmManager and the JSON messages logged for Unity. setUp clears the static registration ID and
 * the Unity receiver's object and method names, so a receiver set in one test can't forward in the
 * next, and then starts MainActivity. GCM messages reach the plug-in either as a broadcast that
 * deliverToReceiver routes to GCMIntentService by hand, or directly through GCMListenerService.
 */
package jp.obririx.unity.plugin;

import static jp.obririx.unity.TestHost.await;
import static jp.obririx.unity.TestHost.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.iid.InstanceID;

import jp.obririx.unity.MainActivity;
import jp.obririx.unity.TestHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private Application app;
    private ShadowNotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        TestHost.clearStatic(PushNotification.class, "mRegistrationId", "mReceiverObjName", "mReceiverMethodName");
        Robolectric.setupActivity(MainActivity.class);
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Keeps overwriting found, so the newest matching message wins. It returns null rather than
     * throwing when nothing matched, which the tests use to assert that nothing was forwarded.
     */
    private JSONObject lastMessage(String prefix) throws Exception {
        String found = null;
        for (String m : unityMessages()) if (m.startsWith(prefix)) found = m;
        return found == null ? null : new JSONObject(found.substring(prefix.length()));
    }

    /** Hands a broadcast to GCMBroadcastReceiver and runs the service it starts, as Android does. */
    private void deliverToReceiver(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records a started service instead of running it. The recorded intent is
        // therefore checked to target GCMIntentService and then handled by building that
        // IntentService and calling handleIntent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
    }

    @Test
    public void deviceTokenForTheSenderGoesToUnity() throws Exception {
        TestHost.installPlayServices();
        // An options object without productId answers result false.
        PushNotification.registerDeviceToken("Obj", "OnToken", "{}");
        await(() -> unityMessages().contains("Obj.OnToken: {\"result\":false}"));
        assertTrue(unityMessages().contains("Obj.OnToken: {\"result\":false}"));

        // With productId 4711 as sender, the test waits for a second message. It then fetches the
        // token from InstanceID for that sender with scope GCM to compare against.
        PushNotification.registerDeviceToken("Obj", "OnToken", "{\"productId\":\"4711\"}");
        await(() -> unityMessages().size() > 1);
        String token = InstanceID.getInstance(app).getToken("4711", "GCM", null);
        JSONObject answer = lastMessage("Obj.OnToken: ");
        assertTrue(answer.getBoolean("result"));
        assertEquals(token, answer.getString("deviceToken"));
        // The same token is also returned later by an instance's getDeviceToken.
        assertEquals(token, new PushNotification().getDeviceToken());
    }

    @Test
    public void sendNotificationPostsThePayloadWithFallbacks() {
        // The notificationId, 7, is the ID the notification is posted under.
        PushNotification.sendNotification("{\"notificationId\":7,\"ticker\":\"Tick\",\"title\":\"Hello\",\"message\":\"Body\"}");
        Notification full = notifications.getNotification(7);
        assertEquals("Tick", full.tickerText.toString());
        assertEquals("Hello", full.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", full.extras.getString(Notification.EXTRA_TEXT));

        // With no ticker or title, the message becomes the ticker and "Unity Plugin" the title.
        PushNotification.sendNotification("{\"notificationId\":8,\"message\":\"Only text\"}");
        Notification bare = notifications.getNotification(8);
        assertEquals("Only text", bare.tickerText.toString());
        assertEquals("Unity Plugin", bare.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void localNotificationFiresThroughTheReceiverAndCancelRemovesIt() throws Exception {
        PushNotification.SetNotificationReceiver("Obj", "OnPush");
        PushNotification.setLocalNotification("{\"notificationId\":3,\"title\":\"Later\",\"message\":\"Come back\",\"timeMillis\":1000000,\"interval\":60}");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm time is timeMillis plus interval read as seconds: 1000000 + 60 × 1000 =
        // 1060000.
        assertEquals(1060000, alarm.triggerAtTime);

        // The alarm's PendingIntent carries the broadcast. Delivering it shows the notification
        // and forwards the payload to Obj.OnPush.
        deliverToReceiver(shadowOf(alarm.operation).getSavedIntent());
        assertEquals("Come back", notifications.getNotification(3).extras.getString(Notification.EXTRA_TEXT));
        JSONObject forwarded = lastMessage("Obj.OnPush: ");
        assertEquals(3, forwarded.getInt("notificationId"));
        assertEquals("Later", forwarded.getString("title"));

        // An empty options object cancels the scheduled alarm and leaves none.
        PushNotification.cancelLocalNotification("{}");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void clearNotificationRemovesOneAndClearAllTheRest() {
        PushNotification.sendNotification("{\"notificationId\":1,\"message\":\"one\"}");
        PushNotification.sendNotification("{\"notificationId\":2,\"message\":\"two\"}");
        // ClearNotification reads the notificationId extra from the intent, so only notification 2
        // goes.
        PushNotification.ClearNotification(app, new Intent().putExtra("notificationId", 2));
        assertNull(notifications.getNotification(2));
        assertNotNull(notifications.getNotification(1));
        PushNotification.ClearNotificationAll(app);
        assertEquals(0, notifications.size());
    }

    @Test
    public void gcmMessageThroughTheReceiverIsShownAndForwardedOnlyOnceAReceiverIsSet() throws Exception {
        // The broadcast is addressed to this app's package. With no Unity receiver set, the
        // message is still shown but nothing is forwarded.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("title", "News").putExtra("message", "Hello from the server");
        deliverToReceiver(gcm);
        assertEquals(1, notifications.size());
        assertNull(lastMessage("Obj.OnPush: "));

        PushNotification.SetNotificationReceiver("Obj", "OnPush");
        deliverToReceiver(gcm);
        assertEquals("Hello from the server", lastMessage("Obj.OnPush: ").getString("message"));

        // A deleted-messages notice is only logged.
        int forwarded = unityMessages().size();
        // Copies the earlier intent, so title and message stay the same; only the message_type
        // changes, and the Unity message count must not grow.
        deliverToReceiver(new Intent(gcm).putExtra("message_type", "deleted_messages"));
        assertEquals(forwarded, unityMessages().size());
    }

    @Test
    public void gcmMessageThroughTheListenerServiceIsShownAndForwarded() throws Exception {
        PushNotification.SetNotificationReceiver("Obj", "OnPush");
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "4711")
                .putExtra("title", "News").putExtra("message", "Listener message");
        // Starts the listener service directly with the from extra 4711, bypassing the receiver.
        Robolectric.buildService(GCMListenerService.class, gcm).create().startCommand(0, 1);
        assertEquals(1, notifications.size());
        JSONObject forwarded = lastMessage("Obj.OnPush: ");
        assertEquals("Listener message", forwarded.getString("message"));
        // The from extra is left out of the JSON sent to Unity.
        assertFalse(forwarded.has("from"));
    }

    @Test
    public void tokenRefreshRunsOnTokenRefresh() {
        Robolectric.buildService(GCMInstanceIDListenerService.class, new Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 1);
        // The only observable effect checked is the "onTokenRefresh" entry logged under the tag
        // LOG.
        assertTrue(ShadowLog.getLogsForTag("LOG").stream().anyMatch(item -> item.msg.equals("onTokenRefresh")));
    }
}
