/*
 * Bridges a Unity game to Android notifications: it fetches a push registration token off the main
 * thread, forwards received notification extras to a Unity object as JSON, shows notifications,
 * and schedules or cancels local ones through AlarmManager. Two kinds of static state are shared:
 * the Unity receiver stored by SetNotificationReceiver, without which RecvNotification delivers
 * nothing, and the cached token, which lets registerDeviceToken skip the fetch once it holds a
 * value. Unity passes JSON payload strings; a missing key keeps its default, and a parse error is
 * logged while the values read before it are kept. Local alarms broadcast
 * ACTION_LOCAL_NOTIFICATION to GCMBroadcastReceiver, so setLocalNotification and
 * cancelLocalNotification act on the same alarm only when given the same requestCode.
 */
package jp.obririx.unity.plugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

import jp.obririx.unity.Log;
import jp.obririx.unity.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotification {
    /**
     * Unity GameObject name that RecvNotification targets; it and the method name below must both
     * be non-null before anything is forwarded.
     */
    private static String mReceiverObjName;
    private static String mReceiverMethodName;

    /**
     * Only logs. getDeviceToken is the one instance method, so an instance is needed only to read
     * the token.
     */
    public  PushNotification() {
        Log.e("Unity Native", "PushNotification");
    }

    /**
     * Replaces any earlier receiver. Until this is called, RecvNotification drops every extras
     * bundle.
     */
    public static void SetNotificationReceiver(String gameObjName, String methodName) {
        mReceiverObjName = gameObjName;
        mReceiverMethodName = methodName;
    }

    /**
     * Shared by setLocalNotification and cancelLocalNotification. Intent matching compares action
     * and component but not extras, so the cancel intent, which has no extras, still finds the
     * scheduled one.
     */
    static final String ACTION_LOCAL_NOTIFICATION = "intent.action.LOCAL_NOTIFICATION";

    /**
     * Flattens every extra into one JSON object keyed by extra name and sends its string form to
     * the stored Unity receiver.
     */
    public static void RecvNotification(Bundle extras) {
        if (mReceiverObjName == null || mReceiverMethodName == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            // If a put throws, the loop stops, and the keys added so far are still sent below.
            for (String key : extras.keySet()) {
                json.put(key, extras.get(key));
            }
        } catch (JSONException e) {
            Log.printStackTrace(e);
        }
        Log.e("Unity Native", "RecvNotification - " + json.toString());
        UnityPlayer.UnitySendMessage(mReceiverObjName, mReceiverMethodName, json.toString());
    }

    @SuppressWarnings("unused")
    public static void registerDeviceToken(final String gameObjName, final String methodName, final String payload) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String senderId = null;
                boolean result = false;
                try {
                    JSONObject json = new JSONObject(payload);
                    // The sender id comes from the "productId" key. If that key is missing,
                    // getString throws, senderId stays null, no fetch is tried and the reply
                    // reports false.
                    senderId = json.getString("productId");
                } catch (JSONException e) {
                    Log.printStackTrace(e);
                }

                // A cached token skips Play Services entirely and is reported as a success.
                if (mRegistrationId == null) {
                    if (senderId != null) {
                        try {
                            Activity activity = UnityPlayer.currentActivity;
                            Context context = activity.getApplicationContext();
                            GoogleApiAvailability gapi = GoogleApiAvailability.getInstance();
                            // Only SUCCESS leads to a token request. Other codes either offer the
                            // user a fix or end in a toast, and in both cases the result stays
                            // false.
                            final int resultCode = gapi.isGooglePlayServicesAvailable(context);
                            if (resultCode == ConnectionResult.SUCCESS) {
                                InstanceID instanceID = InstanceID.getInstance(context);
                                // Stored in the static field, so later calls and getDeviceToken
                                // reuse this token.
                                mRegistrationId = instanceID.getToken(senderId, "GCM", null);
                                result = true;
                            }
                            else if (gapi.isUserResolvableError(resultCode)) {
                                Log.e("Unity Native", "GooglePlayServices.isUserResolvableError," + Integer.toString(resultCode));
                                // Safe to call from this worker thread, because showErrorDialog
                                // posts its work to the UI thread itself.
                                showErrorDialog(resultCode);
                            }
                            else {
                                Log.e("Unity Native", "GooglePlayServices.isNotRecoverableError," + Integer.toString(resultCode));
                                // A toast needs a Looper, which this worker thread has not.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, "This device is not supported.", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                        catch (Exception e) {
                            // Any failure, including a null current activity, leaves result false
                            // while any earlier token is kept.
                            Log.printStackTrace(e);
                        }
                    }
                }
                else {
                    result = true;
                }
                // A reply is always sent. With a null token, put(name, null) removes the key, so
                // the message is just {"result":false}.
                JSONObject json = new JSONObject();
                try {
                    json.put("result", result);
                    json.put("deviceToken", mRegistrationId);
                } catch (JSONException e) {
                    Log.printStackTrace(e);
                }
                Log.e("Unity Native", "registerDeviceToken : " + methodName + " : " + json.toString());
                UnityPlayer.UnitySendMessage(gameObjName, methodName, json.toString());
                return null;
            }
        }.execute();
    }

    /**
     * Written by the registerDeviceToken worker and read by getDeviceToken; it stays null until
     * the first successful fetch.
     */
    private static String mRegistrationId;

    /**
     * Reads the installed package's versionCode and returns 0 if anything fails, for example when
     * there is no current activity.
     */
    static int getCurrentVersionCode() {
        int versionCode = 0;
        try {
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionCode = info.versionCode;
        }
        catch (Exception e) {
            Log.printStackTrace(e);
        }
        return versionCode;
    }

    /**
     * Reads the value that writePrefVersionCode stores under "versionCode" in the private
     * "setting" preferences. It returns 0 when nothing has been stored or the read fails.
     */
    static int readPrefVersionCode() {
        int versionCode = 0;
        try {
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            SharedPreferences pref = context.getSharedPreferences("setting", Activity.MODE_PRIVATE);
            versionCode = pref.getInt("versionCode", 0);
        }
        catch (Exception e) {
            Log.printStackTrace(e);
        }
        return versionCode;
    }

    static void writePrefVersionCode(int ver) {
        try {
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            SharedPreferences pref = context.getSharedPreferences("setting", Activity.MODE_PRIVATE);
            // apply() updates memory at once and writes to disk in the background, so a
            // readPrefVersionCode call right after this already sees the new value.
            pref.edit().putInt("versionCode", ver).apply();
        }
        catch (Exception e) {
            Log.printStackTrace(e);
        }
    }

    /**
     * Shows Play Services' own resolution dialog for a user-fixable code, on the UI thread because
     * dialogs need it.
     */
    private static void showErrorDialog(final int resultCode) {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passed to getErrorDialog as the request code, so any result of the resolution
                // comes back to the activity under 1001.
                int requestCode = 1001;
                try {
                    GoogleApiAvailability gapi = GoogleApiAvailability.getInstance();
                    Dialog dialog = gapi.getErrorDialog(activity, resultCode, requestCode);
                    // getErrorDialog returns null when it has no dialog for the code; a toast is
                    // shown instead.
                    if (dialog != null) {
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            }
                        });
                        dialog.show();
                    }
                    else {
                        Toast.makeText(activity, "GooglePlayServices.isUserRecoverableError.", Toast.LENGTH_SHORT).show();
                    }
                }catch(java.lang.NoClassDefFoundError e) {
                    Log.printStackTrace(e);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    public String getDeviceToken() {
        return mRegistrationId;
    }

    @SuppressWarnings("unused")
    public static void sendNotification(String payload) {
        // Default id from the current time truncated to its low 32 bits, so it can be negative.
        // For example, 1700000000000 ms becomes -807049216.
        int    notificationId = (int)System.currentTimeMillis();
        String ticker         = null;
        String title          = null;
        String message        = null;
        try {
            JSONObject json = new JSONObject(payload);
            if (json.has("notificationId")) {
                notificationId = json.getInt("notificationId");
            }
            if (json.has("ticker")) {
                ticker = json.getString("ticker");
            }
            if (json.has("title")) {
                title = json.getString("title");
            }
            if (json.has("message")) {
                message = json.getString("message");
            }
        } catch (JSONException e) {
            Log.printStackTrace(e);
        }
        ShowNotification(UnityPlayer.currentActivity.getApplicationContext(),
                notificationId, ticker, title, message);
    }

    @SuppressWarnings("unused")
    public static void setLocalNotification(String payload) {
        int    notificationId = (int)System.currentTimeMillis();
        String ticker         = null;
        String title          = null;
        String message        = null;
        // Identifies the alarm slot. Scheduling again with the same requestCode updates the
        // pending intent's extras and replaces the earlier alarm instead of adding a second one.
        int    requestCode    = 1;
        int    interval       = 0;
        // Base time in wall-clock milliseconds; interval is added to it in seconds below.
        long   timeMillis     = System.currentTimeMillis();

        try {
            JSONObject json = new JSONObject(payload);
            if (json.has("notificationId")) {
                notificationId = json.getInt("notificationId");
            }
            if (json.has("ticker")) {
                ticker = json.getString("ticker");
            }
            if (json.has("title")) {
                title = json.getString("title");
            }
            if (json.has("message")) {
                message = json.getString("message");
            }
            if (json.has("requestCode")) {
                requestCode = json.getInt("requestCode");
            }
            if (json.has("interval")) {
                interval = json.getInt("interval");
            }
            if (json.has("timeMillis")) {
                timeMillis = json.getLong("timeMillis");
            }
        } catch (JSONException e) {
            Log.printStackTrace(e);
        }

        Context context = UnityPlayer.currentActivity.getApplicationContext();
        Intent intent = new Intent(context, GCMBroadcastReceiver.class);
        intent.setAction(PushNotification.ACTION_LOCAL_NOTIFICATION);
        intent.putExtra("notificationId", notificationId);
        intent.putExtra("ticker", ticker);
        intent.putExtra("title", title);
        intent.putExtra("message", message);

        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(timeMillis);
        // Trigger time is timeMillis plus interval seconds. For example, timeMillis T with
        // interval 90 fires at T + 90000 ms. A trigger time already in the past makes the alarm
        // fire right away.
        date.add(Calendar.SECOND, interval);

        PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm  = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
        alarm.set(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), sender);
    }

    @SuppressWarnings("unused")
    public static void cancelLocalNotification(String payload) {
        int requestCode = 1;
        try {
            JSONObject json = new JSONObject(payload);
            if (json.has("requestCode")) {
                requestCode = json.getInt("requestCode");
            }
        } catch (JSONException e) {
            Log.printStackTrace(e);
        }
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        Intent intent = new Intent(context, GCMBroadcastReceiver.class);
        intent.setAction(PushNotification.ACTION_LOCAL_NOTIFICATION);
        PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    /**
     * Builds and posts a notification with app-derived fallbacks for the icon, title and ticker.
     * Tapping it brings MainActivity to the front with the notificationId extra.
     */
    public static void ShowNotification(Context context,
                                        int notificationId, String ticker, String title, String message) {
        try {
            String appName   = "";
            // Fallbacks used when the package lookup fails. In that case the title and channel
            // name become "".
            int    appIconId = android.R.drawable.ic_dialog_info;

            {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo appInfo = null;
                try {
                    appInfo= packageManager.getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.printStackTrace(e);
                }
                if (appInfo != null) {
                    appIconId = appInfo.icon;
                    appName   = appInfo.loadLabel(packageManager).toString();
                }
            }

            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("notificationId", notificationId);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // getIdentifier returns 0 when the drawable does not exist, and the builder then uses
            // the app icon instead.
            int smallIconId=context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName() );
            int largeIconId = context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName());
            Bitmap largeIcon = null;
            try {
                // decodeResource returns null for resources it cannot turn into a bitmap, and the
                // large icon is then skipped.
                largeIcon = BitmapFactory.decodeResource(context.getResources(), largeIconId != 0 ? largeIconId : appIconId);
            }
            catch(Exception e) {
                Log.printStackTrace(e);
            }

            String CHANNEL_ID = "default_channel";
            // API 26 and later require a channel. It is created only when missing, so the name and
            // importance from its first creation stay in effect afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = manager.getNotificationChannel(CHANNEL_ID);
                if (channel == null) {
                    channel = new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    manager.createNotificationChannel(channel);
                }
            }

            Notification.Builder builer = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builer = new Notification.Builder(context, CHANNEL_ID);
            }
            else {
                // Before API 26, builders take no channel.
                builer = new Notification.Builder(context);
            }
            builer.setSmallIcon(smallIconId != 0 ? smallIconId : appIconId);
            if(largeIcon!=null) {
                builer.setLargeIcon(largeIcon);
            }
            builer.setWhen(System.currentTimeMillis());
            // The ticker falls back to the message, and the title falls back to the app name, both
            // here and in the expanded style below.
            builer.setTicker((ticker != null) ? ticker : message);
            builer.setContentTitle((title != null) ? title : appName);
            builer.setContentText(message);
            builer.setContentIntent(contentIntent);
            builer.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

            // BigTextStyle lets a long message expand instead of being cut to one line.
            Notification.BigTextStyle textStyle = new Notification.BigTextStyle();
            textStyle.setBigContentTitle((title == null) ? appName : title);
            textStyle.bigText(message);
            builer.setStyle(textStyle);

            Notification notification = builer.build();

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting again with the same id replaces the visible notification rather than adding
            // one.
            manager.notify(notificationId, notification);
        }
        catch (Exception e) {
            Log.printStackTrace(e);
        }
    }

    public static void ClearNotification(Context context, Intent intent) {
        try {
            // Uses the id carried in the intent, or 1 when the intent has none, and removes only
            // that notification.
            int notificationId = intent.getIntExtra("notificationId", 1);

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(notificationId);
        }
        catch (Exception e) {
            Log.printStackTrace(e);
        }
    }

    public static void ClearNotificationAll(Context context) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes every notification this app has posted, whatever its id.
            manager.cancelAll();
        }
        catch (Exception e) {
            Log.printStackTrace(e);
        }
    }

}
