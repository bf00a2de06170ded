/*
 * Acts as a short-lived entry activity for incoming links. When started with a data URI, it stores
 * the URI's query under its scheme, reports links whose scheme ends in adjust to Adjust, and
 * passes the full URI to the Unity receiver. About 10 ms later, a static handler starts
 * MainActivity and finishes this activity.
 */
package jp.obririx.unity.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.adjust.sdk.Adjust;
import com.unity3d.player.UnityPlayer;

import jp.obririx.unity.Log;
import jp.obririx.unity.MainActivity;

public class IntentReceiveActivity extends Activity {

    /**
     * Unity target for incoming URIs. A link is forwarded only while both names are non-null;
     * after ClearIntentReceiver, links are still stored but not sent.
     */
    static String mReceiverObjName;
    static String mReceiverMethodName;
    static Activity mThisActivity;

    public IntentReceiveActivity()
    {
        Log.e("Unity Native", "IntentReceiveActivity");
    }

    public static void SetIntentReceiver(String gameObjName, String methodName) {
        mReceiverObjName = gameObjName;
        mReceiverMethodName = methodName;
    }

    public static void ClearIntentReceiver() {
        mReceiverObjName = null;
        mReceiverMethodName = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri uri = intent.getData();
        if( uri != null ) {

            Context context = getApplicationContext();

            // A later link with the same scheme overwrites the earlier query. A URI without a
            // query removes the entry, since putString with null acts as remove.
            SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(uri.getScheme(), uri.getQuery());
            editor.apply();

            reportReengagement(uri);

            if( mReceiverObjName != null && mReceiverMethodName != null ) {
                Log.e("Unity Native", "IntentReceive - " + uri.toString());
                UnityPlayer.UnitySendMessage(mReceiverObjName, mReceiverMethodName, uri.toString());
            }
        }
        mThisActivity = this;
        // The hop is posted instead of done inline. The handler clears mThisActivity, so a
        // repeated message does nothing.
        mMoveActivityHandler.sendEmptyMessageDelayed(0, 10);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Uri uri = intent.getData();
        reportReengagement(uri);
    }

    @Override
    public void onBackPressed() {
    }

    // ---------------------------------------------------------------------
    // Adjust Deeplinkリエンゲージメント計測
    // ---------------------------------------------------------------------
    void trySendingTheDeeplink(final Uri uri) {
        // While Adjust is not enabled, a pooled background task waits 3 seconds and retries, with
        // no limit on attempts.
        if (Adjust.isEnabled()) {
            Adjust.appWillOpenUrl(uri);
        }
        else {
            // Adjust.appWillOpenUrl 初期化未完了処理
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // waiting for the adjust to enable
                    try {
                        Thread.sleep(3000);
                        // sending the deeplink recursively
                        trySendingTheDeeplink(uri);
                    } catch (InterruptedException ig) {
                    }
                }
            });
        }
    }

    void reportReengagement(Uri uri) {
        if( uri != null ) {
            Log.d("Unity Native", "Adjust.deep_link=" + uri.toString());
            if( uri.getScheme().endsWith("adjust") ) {
                try {
                    Log.d("Unity Native", "Adjust.appWillOpenUrl CALLED");
                    trySendingTheDeeplink(uri);
                }
                catch (Exception e ) {
                    Log.e("Unity Native", "Adjust.appWillOpenUrl ERROR: " + e.toString());
                }
            }
        }
    }

    static Handler mMoveActivityHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if( mThisActivity != null ){
                Intent intent = new Intent(mThisActivity.getApplication(), MainActivity.class);
                mThisActivity.startActivity(intent);
                mThisActivity.finish();
                mThisActivity = null;
            }
        }
    };

}
