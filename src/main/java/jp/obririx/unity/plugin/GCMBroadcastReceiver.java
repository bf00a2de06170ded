package jp.obririx.unity.plugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import jp.obririx.unity.Log;

/**
 * Receives GCM messages and fired local notification alarms, and hands them on to
 * GCMIntentService while holding a wake lock.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("LOG", "onReceive");
		startWakefulService(context, new Intent(intent).setComponent(new ComponentName(context, GCMIntentService.class)));
	}
}
