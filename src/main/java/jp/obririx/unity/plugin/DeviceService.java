/*
 * Exposes static device helpers to Unity scripts, and each of them reads
 * UnityPlayer.currentActivity, which must be set before any call. Results go back to Unity in one
 * of two ways: as return values, or, for the asynchronous calls, through
 * UnityPlayer.UnitySendMessage to a named game object and method. The advertising ID cache is
 * shared by registerAdvertisingId and getAdvertisingId, so whichever succeeds first fills it for
 * the other. Toasts, display metrics and the input dialog are posted to the UI thread. The
 * advertising ID lookup in registerAdvertisingId runs on its own worker thread.
 */
package jp.obririx.unity.plugin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import jp.obririx.unity.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceService {
    /**
     * Cached advertising ID. A null value means it has not been fetched yet or the last lookup
     * failed, so the next call retries. A value of "" means tracking is limited or no info came
     * back, and that result is kept for as long as the class stays loaded.
     */
    private static String mAdvertisingId;
    /**
     * Cached device hash from GetDeviceHash, filled on the first getDeviceUUID call and reused
     * afterwards.
     */
    private static String mDeviceUDID;
    /**
     * Last toast shown, kept so a new one can cancel it; it is read and written only on the UI
     * thread.
     */
    private static Toast mToast;

    public DeviceService()
    {
        Log.e("Unity Native", "DeviceService");
    }

    public static void registerAdvertisingId(final String gameObjName, final String methodName){
        // Runs on a new thread because AdvertisingIdClient.getAdvertisingIdInfo blocks and cannot
        // be called on the main thread.
        new Thread(new Runnable(){
            @Override
            public void run() {
                // Skips the lookup when an earlier call already cached a value, including "".
                if( mAdvertisingId == null ) {
                    try {
                        Context context = UnityPlayer.currentActivity.getApplicationContext();
                        GoogleApiAvailability gpa = GoogleApiAvailability.getInstance();
                        int status = gpa.isGooglePlayServicesAvailable(context);
                        // Only a SUCCESS status fetches the ID. For any other status, or an
                        // exception, nothing is cached: mAdvertisingId stays null and a later call
                        // tries again.
                        if( status == ConnectionResult.SUCCESS ) {
                            AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                            // Limited ad tracking is stored as "" rather than null, so the result
                            // is cached and not asked for again.
                            if( idInfo == null || idInfo.isLimitAdTrackingEnabled()) {
                                mAdvertisingId = "";
                            }
                            else {
                                mAdvertisingId = idInfo.getId();
                            }
                        }
                        else if( gpa.isUserResolvableError(status) ) {
                            Log.e("Unity Native", "GoogleApiAvailability.isUserRecoverableError");
                        }
                        else {
                            Log.e("Unity Native", "GoogleApiAvailability.isNotRecoverableError");
                        }
                    } catch (Exception e) {
                        Log.printStackTrace(e);
                    }
                }
                Log.e("Unity Native", "registerAdvertisingId : " + methodName + " : " + mAdvertisingId);
                // Sends "" in place of null, so the Unity side always gets a string whether the
                // lookup failed or tracking is limited.
                UnityPlayer.UnitySendMessage(gameObjName, methodName, mAdvertisingId != null ? mAdvertisingId : "");
            }
        }).start();
    }

    /**
     * Performs the same lookup as registerAdvertisingId, but on the caller's thread, and shares
     * the same cache. Unlike that method, it returns null when the lookup fails. Called from the
     * main thread, the blocking getAdvertisingIdInfo throws; the exception is caught and logged,
     * and the method returns null.
     */
    public static String getAdvertisingId() {
        if (mAdvertisingId == null) {
            try {
                Context context = UnityPlayer.currentActivity.getApplicationContext();
                GoogleApiAvailability gpa = GoogleApiAvailability.getInstance();
                int status = gpa.isGooglePlayServicesAvailable(context);
                if (status == ConnectionResult.SUCCESS) {
                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    if( idInfo == null || idInfo.isLimitAdTrackingEnabled()) {
                        mAdvertisingId = "";
                    }
                    else {
                        mAdvertisingId = idInfo.getId();
                    }
                }
                else if (gpa.isUserResolvableError(status)) {
                    Log.e("Unity Native", "GoogleApiAvailability.isUserRecoverableError");
                }
                else {
                    Log.e("Unity Native", "GoogleApiAvailability.isNotRecoverableError");
                }
            } catch (Exception e) {
                Log.printStackTrace(e);
            }
        }
        return mAdvertisingId;
    }

    public static String getAndroidId(){
        // Stays "" when reading the setting throws, for example when currentActivity is null.
        String androidId = "";
        try {
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        return androidId;
    }

    public static boolean isLimitAdTrackingEnabled() {
        // Starts as true, so unavailable Play Services or any exception reports tracking as
        // limited.
        boolean isLimit = true;

        try {
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            GoogleApiAvailability gpa = GoogleApiAvailability.getInstance();
            int status = gpa.isGooglePlayServicesAvailable(context);
            if (status == ConnectionResult.SUCCESS) {
                AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                isLimit = idInfo != null && idInfo.isLimitAdTrackingEnabled();
            }
            else if( gpa.isUserResolvableError(status) ) {
                Log.e("Unity Native", "GoogleApiAvailability.isUserRecoverableError");
            }
            else {
                Log.e("Unity Native", "GoogleApiAvailability.isNotRecoverableError");
            }
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        return isLimit;
    }

    public static boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when no network is active, which gives false.
        ConnectivityManager connectivityManager = (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getDeviceUUID(String salt) {
        // The hash is computed only once. The salt matters only on the first call, and later salts
        // are ignored, because even a "" result is cached.
        if( mDeviceUDID == null ) {
            mDeviceUDID = GetDeviceHash.get(UnityPlayer.currentActivity, salt == null ? "" : salt);
        }
        return mDeviceUDID;
    }

    public static void showToast(final String text){
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // Cancels the previous toast so that rapid calls replace it instead of queueing
                // behind it.
                if( mToast != null ) {
                    mToast.cancel();
                }
                mToast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
                mToast.show();
            }
        });
    }

    public static void getDisplayMetrics(final String gameObjName, final String methodName){
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                Display display = activity.getWindowManager().getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);
                // The JSON looks like
                // {"widthPixels":1080,"heightPixels":1920,"scaledDensity":3.0,"densityDpi":480,"rotation":0,"refreshRate":60.0},
                // where rotation is a Surface.ROTATION_* value from 0 to 3.
                JSONObject json = new JSONObject();
                try {
                    json.put("widthPixels", outMetrics.widthPixels);
                    json.put("heightPixels", outMetrics.heightPixels);
                    json.put("scaledDensity", outMetrics.scaledDensity);
                    json.put("densityDpi", outMetrics.densityDpi);
                    json.put("rotation", display.getRotation());
                    json.put("refreshRate", display.getRefreshRate());
                } catch (JSONException e) {
                    // If a put throws, the keys added so far are still sent, so the receiver must
                    // tolerate missing fields.
                    Log.printStackTrace(e);
                }
                UnityPlayer.UnitySendMessage(gameObjName, methodName, json.toString());
            }
        });
    }

    public static void onShowInputKeyboard(final String gameObjName, final String methodName, final String defaultText){
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The layout and the view are looked up by name at run time. The app must
                // therefore ship a layout named mydialog holding a view with id edittext;
                // getIdentifier returns 0 when a name is missing.
                final int viewId = activity.getResources().getIdentifier("mydialog", "layout", activity.getPackageName());
                final Dialog dialog = new Dialog(activity);
                dialog.setContentView(viewId);
                // The text field and the keyboard are set up in onShow, after the dialog window
                // exists, so that the field belongs to a visible window when the keyboard is
                // requested.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        final int id = activity.getResources().getIdentifier("edittext", "id", activity.getPackageName());
                        final InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        EditText editText = dialog.findViewById(id);
                        editText.setText(defaultText);
                        editText.addTextChangedListener(new TextWatcher(){
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) { }

                            @Override
                            public void afterTextChanged(Editable s) { }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                        });
                        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                // Only the Done action hides the keyboard and closes the dialog.
                                // Returning false for other actions leaves them to the default
                                // handling.
                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                    Log.e("Unity Native", "IME_ACTION_DONE : " + v.getText().toString());
                                    dialog.dismiss();
                                    return true;
                                }
                                return false;
                            }
                        });
                        inputManager.showSoftInput(editText, 0);
                    }
                });
                dialog.show();
            }
        });
    }

}
