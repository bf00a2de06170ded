/*
 * Drives DeviceService's static helpers against a Robolectric MainActivity. It checks what reaches
 * Unity, read back through TestHost from the log under the Unity tag, and what the shadowed system
 * services record. setUp clears the cached advertising ID and device UDID before each test so that
 * values from an earlier test can't leak in. Work that finishes asynchronously is waited for with
 * TestHost.await before asserting. The tests cover device and advertising IDs, network state,
 * toasts, display metrics, the input keyboard dialog and deep links handled by
 * IntentReceiveActivity.
 */
package jp.obririx.unity.plugin;

import static jp.obririx.unity.TestHost.await;
import static jp.obririx.unity.TestHost.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.obririx.unity.MainActivity;
import jp.obririx.unity.TestHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceServiceTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestHost.clearStatic(DeviceService.class, "mAdvertisingId", "mDeviceUDID");
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * Computes the expected UUID independently: HMAC-SHA256 keyed with the salt's UTF-8 bytes,
     * written as lowercase hex with two digits per byte, so the 32-byte MAC gives 64 characters.
     */
    private static String hmac(String salt, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            // %02x keeps leading zeros and prints a byte as unsigned, so 0x0a gives "0a" and -1
            // gives "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void deviceUUIDIsHmacOfTheMacAndTheFirstSaltWins() throws Exception {
        // The platform hides the MAC behind its placeholder: the Android ID stands in for it.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // The HMAC input is the Android ID prefixed with "MAC:", and this first result is cached
        // in mDeviceUDID.
        String uuid = DeviceService.getDeviceUUID("salt");
        assertEquals(hmac("salt", "MAC:a1b2c3d4e5f60718"), uuid);
        assertTrue(uuid.matches("[0-9a-f]{64}"));
        // Once mDeviceUDID is set, a different salt no longer changes the answer.
        assertEquals(uuid, DeviceService.getDeviceUUID("other salt"));

        // Another device, with the same placeholder, gets another UUID.
        TestHost.clearStatic(DeviceService.class, "mDeviceUDID");
        // With the cache cleared, a different Android ID gives a different HMAC input and so a
        // different UUID.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0f1e2d3c4b5a6978");
        assertNotEquals(uuid, DeviceService.getDeviceUUID("salt"));

        // A device that shows its MAC is known by the MAC.
        TestHost.clearStatic(DeviceService.class, "mDeviceUDID");
        // Gives the shadowed WifiManager a connection whose MAC is not the placeholder, so the MAC
        // itself becomes the input: "MAC:3c:5a:b4:01:02:03".
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("3c:5a:b4:01:02:03");
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        assertEquals(hmac("salt", "MAC:3c:5a:b4:01:02:03"), DeviceService.getDeviceUUID("salt"));

        // A null salt is an empty key: the answer is "", which is cached too.
        TestHost.clearStatic(DeviceService.class, "mDeviceUDID");
        assertEquals("", DeviceService.getDeviceUUID(null));
        assertEquals("", DeviceService.getDeviceUUID("salt"));
    }

    @Test
    public void androidIdIsTheDevicesSetting() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Reads back whatever ANDROID_ID the test writes to Settings.Secure.
        assertEquals("a1b2c3d4e5f60718", DeviceService.getAndroidId());
    }

    @Test
    public void advertisingIdAndLimitAdTrackingComeFromPlayServices() throws Exception {
        // Without Play services: "" for Unity, limited tracking, and the next call tries again.
        DeviceService.registerAdvertisingId("Obj", "OnId");
        // Polls because the result reaches Unity asynchronously. The expected message ends in ": "
        // because the ID is empty.
        await(() -> unityMessages().contains("Obj.OnId: "));
        assertTrue(unityMessages().contains("Obj.OnId: "));
        assertTrue(DeviceService.isLimitAdTrackingEnabled());

        TestHost.installPlayServices();
        // The expected ID comes from AdvertisingIdClient in this environment rather than from a
        // fixed string.
        String id = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
        DeviceService.registerAdvertisingId("Obj", "OnId");
        await(() -> unityMessages().contains("Obj.OnId: " + id));
        assertTrue(unityMessages().contains("Obj.OnId: " + id));
        assertEquals(id, DeviceService.getAdvertisingId());
        assertFalse(DeviceService.isLimitAdTrackingEnabled());

        // Setting limit_ad_tracking to 1 flips the answer without another register call, so the
        // flag is read again on each call.
        Settings.Secure.putInt(activity.getContentResolver(), "limit_ad_tracking", 1);
        assertTrue(DeviceService.isLimitAdTrackingEnabled());
    }

    @Test
    public void networkAvailabilityFollowsTheActiveNetwork() {
        // Robolectric starts with an active network, so this holds until the shadow's active
        // network info is set to null.
        assertTrue(DeviceService.isNetworkAvailable());
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(DeviceService.isNetworkAvailable());
    }

    @Test
    public void newestToastReplacesTheLast() {
        DeviceService.showToast("first");
        // Keeps the first toast so the test can check that showing the second cancels it, not only
        // that the text changed.
        Toast first = ShadowToast.getLatestToast();
        DeviceService.showToast("second");
        assertEquals("second", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(first).isCancelled());
    }

    @Test
    public void displayMetricsGoToUnityAsJson() throws Exception {
        // Called without await: the metrics message is expected to be logged before the call
        // returns, so the last Unity message is the one parsed.
        DeviceService.getDisplayMetrics("Obj", "OnMetrics");
        List<String> messages = unityMessages();
        String last = messages.get(messages.size() - 1);
        assertTrue(last.startsWith("Obj.OnMetrics: "));
        JSONObject json = new JSONObject(last.substring("Obj.OnMetrics: ".length()));
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        assertEquals(metrics.widthPixels, json.getInt("widthPixels"));
        assertEquals(metrics.heightPixels, json.getInt("heightPixels"));
        assertEquals(metrics.scaledDensity, json.getDouble("scaledDensity"), 0.001);
        assertEquals(metrics.densityDpi, json.getInt("densityDpi"));
        // Rotation 0 is the default Robolectric display's orientation.
        assertEquals(0, json.getInt("rotation"));
    }

    @Test
    public void inputKeyboardShowsTheDefaultTextAndDoneClosesIt() {
        DeviceService.onShowInputKeyboard("Obj", "OnInput", "name");
        // Runs the work waiting on the main looper before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The EditText is found by its resource name, edittext, in the app's package.
        EditText edit = dialog.findViewById(activity.getResources().getIdentifier("edittext", "id", activity.getPackageName()));
        assertEquals("name", edit.getText().toString());
        // Simulates the keyboard's Done action; the dialog is expected to dismiss itself.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(dialog.isShowing());
    }

    private static boolean reportedToAdjust(String text) {
        // Whitespace runs are collapsed to single spaces, so a log line that is padded or split
        // still matches text such as "deeplink <uri>".
        return ShadowLog.getLogsForTag("Adjust").stream().anyMatch(item -> item.msg.replaceAll("\\s+", " ").contains(text));
    }

    @Test
    public void deepLinkIsStoredForwardedWhileAReceiverIsSetThenHandsOverToMainActivity() throws Exception {
        // The receiver is set before the activity is built, so the link is forwarded to Obj.OnLink
        // during setup.
        IntentReceiveActivity.SetIntentReceiver("Obj", "OnLink");
        IntentReceiveActivity receiving = Robolectric.buildActivity(IntentReceiveActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("obririx://open?item=5"))).setup().get();
        assertTrue(unityMessages().contains("Obj.OnLink: obririx://open?item=5"));
        // Only the query part, item=5, is stored, in the app's shared preferences under the key
        // obririx.
        assertEquals("item=5", activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getString("obririx", null));

        // Runs main-looper work due within the next 10 ms, which starts MainActivity and finishes
        // the receiving activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(MainActivity.class.getName(), shadowOf(receiving).getNextStartedActivity().getComponent().getClassName());
        assertTrue(receiving.isFinishing());

        // The game starts Adjust (offline here); only an *adjust scheme is reported to it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        Adjust.setOfflineMode(true);
        AdjustConfig config = new AdjustConfig(activity, "abcdefghijkl", AdjustConfig.ENVIRONMENT_SANDBOX);
        config.setLogLevel(LogLevel.VERBOSE);
        Adjust.onCreate(config);
        Robolectric.buildActivity(IntentReceiveActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("obririxadjust://open?x=1"))).setup();
        await(() -> reportedToAdjust("deeplink obririxadjust://open?x=1"));
        assertTrue(reportedToAdjust("deeplink obririxadjust://open?x=1"));
        // The earlier plain obririx link must not have been reported to Adjust.
        assertFalse(reportedToAdjust("obririx://open?item=5"));

        // After ClearIntentReceiver a link is no longer forwarded to Unity but is still stored,
        // replacing item=5 with item=6.
        IntentReceiveActivity.ClearIntentReceiver();
        Robolectric.buildActivity(IntentReceiveActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("obririx://open?item=6"))).setup();
        assertFalse(unityMessages().contains("Obj.OnLink: obririx://open?item=6"));
        assertEquals("item=6", activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getString("obririx", null));
    }
}
