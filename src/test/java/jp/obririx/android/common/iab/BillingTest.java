/*
 * Runs the billing wrapper activities against Play Store services bound through Robolectric, and
 * checks what their listeners receive. mainActivity installs a store, initialises billing with a
 * public key from a key pair made once per class, and waits for the availability callback. buy and
 * runPurchaseScreen send the started purchase request, create the store's purchase screen, and
 * hand its result back through onActivityResult. Callbacks append to got, which each test removes
 * from or clears between steps, so asserted indices follow the order of the calls. NativeGame
 * covers the native-callback activity the same way.
 */
package jp.obririx.android.common.iab;

import static jp.obririx.unity.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.PlayStore;
import com.android.vending.billing.PurchaseActivity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import jp.obririx.android.common.iab.util.IabHelper;
import jp.obririx.android.common.iab.util.IabResult;
import jp.obririx.android.common.iab.util.Purchase;
import jp.obririx.android.common.iab.util.SkuDetails;
import jp.obririx.unity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Generated once when the class loads and shared by all tests. A store given KEYS therefore
     * produces signatures that verify against PUBLIC_KEY, as the paid-purchase tests expect.
     */
    private static final KeyPair KEYS = newKeyPair();
    /**
     * NO_WRAP gives the key as one line of base64, the form that initializeIAB takes as the public
     * key.
     */
    private static final String PUBLIC_KEY = Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP);

    private Application app;
    /**
     * Every callback result lands here in arrival order. Tests remove or clear entries so that
     * index 0 is the next result.
     */
    private final List<Object> got = new ArrayList<>();

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // Generates a 1024-bit RSA key pair. Checked exceptions are rethrown unchecked so that
            // the static field initialiser can call this method.
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private void install(PlayStore store) {
        // Makes bindService for the com.android.vending component connect to the given store.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "PlayStore"), store);
    }

    /** A game's MainActivity, set up with billing on the given store. */
    private MainActivity mainActivity(PlayStore store) throws Exception {
        install(store);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.initializeIAB(PUBLIC_KEY, true, available -> got.add(available));
        // Waits for the availability callback, then removes it so that got starts empty for the
        // test.
        await(() -> !got.isEmpty());
        assertEquals(true, got.remove(0));
        return activity;
    }

    /** Runs the store's purchase screen that the activity started, and returns the intent it gave back. */
    private Intent runPurchaseScreen(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // The wrapper must start the purchase with RC_IAB_REQUEST, the code later given to
        // onActivityResult.
        assertEquals(KonamiIabUnityPlayerActivity.RC_IAB_REQUEST, request.requestCode);
        request.send();
        Intent screen = shadowOf(app).getNextStartedActivity();
        // Only onCreate runs; the screen's result code and intent are read from what it set by
        // then.
        PurchaseActivity store = Robolectric.buildActivity(PurchaseActivity.class, screen).create().get();
        // The result code rides along in the returned intent under "resultCode", so one return
        // value carries both.
        return shadowOf(store).getResultIntent().putExtra("resultCode", shadowOf(store).getResultCode());
    }

    private void buy(MainActivity activity, String sku, String payload) throws Exception {
        activity.buyItem(sku, (result, info) -> { got.add(result); got.add(info); }, payload);
        Intent data = runPurchaseScreen(activity);
        // Calls onActivityResult directly with the screen's code and intent, as Android would
        // after the screen finishes.
        activity.onActivityResult(KonamiIabUnityPlayerActivity.RC_IAB_REQUEST, data.getIntExtra("resultCode", 0), data);
    }

    @Test
    public void setupReportsWhetherTheStoreCanSell() throws Exception {
        MainActivity activity = mainActivity(new PlayStore(app));
        assertTrue(activity.canMakePayment());
        assertTrue(activity.isSubscriptionsSupported());

        MainActivity noStore = Robolectric.setupActivity(MainActivity.class);
        // Clears the store binding before setup, so this activity's setup must report false and
        // canMakePayment stays false.
        shadowOf(app).setComponentNameAndServiceForBindService(null, null);
        noStore.initializeIAB(PUBLIC_KEY, false, available -> got.add(available));
        await(() -> !got.isEmpty());
        assertEquals(false, got.get(0));
        assertFalse(noStore.canMakePayment());
    }

    @Test
    public void itemDetailsKeepTheAskedOrderAndSkipUnknownItems() throws Exception {
        MainActivity activity = mainActivity(new PlayStore(app));
        // The unknown SKU sits between two known ones. Two details come back in the asked order,
        // and nothing comes back for the unknown SKU.
        activity.getItemDetails(new String[] {"coin_550", "nothing", "coin_100"}, (result, details) -> got.add(details));
        await(() -> !got.isEmpty());
        @SuppressWarnings("unchecked") List<SkuDetails> details = (List<SkuDetails>) got.remove(0);
        assertEquals(2, details.size());
        assertEquals("coin_550", details.get(0).getSku());
        assertEquals("¥610", details.get(0).getPrice());
        assertEquals("550 Coins", details.get(0).getTitle());
        // getFloatPrice divides the micros by 1,000,000, so 610f means the listing gave 610000000
        // micros.
        assertEquals(610f, details.get(0).getFloatPrice(), 0.001);
        assertEquals("JPY", details.get(1).getPriceCurrencyCode());

        // A single unknown SKU is still a success, just with an empty list.
        activity.getItemDetail("nothing", (result, none) -> { got.add(result); got.add(none); });
        await(() -> !got.isEmpty());
        assertTrue(((IabResult) got.get(0)).isSuccess());
        assertTrue(((List<?>) got.get(1)).isEmpty());
    }

    @Test
    public void unpaidPurchaseEndsCanceled() throws Exception {
        MainActivity activity = mainActivity(new PlayStore(app));
        // The screen ends canceled. With data present, that is the only outcome
        // handleActivityResult turns into IABHELPER_USER_CANCELLED with a null purchase.
        buy(activity, "coin_100", "payload");
        assertEquals(IabHelper.IABHELPER_USER_CANCELLED, ((IabResult) got.get(0)).getResponse());
        assertNull(got.get(1));
    }

    @Test
    public void paidPurchaseCarriesTheJsonPayloadAndABadSignatureIsRefused() throws Exception {
        install(new PaidStore(app, KEYS));
        // Uses the base activity directly, with the two-argument initializeIAB, and waits on
        // canMakePayment instead of a callback.
        KonamiIabBaseActivity activity = Robolectric.setupActivity(KonamiIabBaseActivity.class);
        activity.initializeIAB(PUBLIC_KEY, false);
        await(activity::canMakePayment);
        activity.getItemDetail("coin_100", (result, details) -> got.add(details.get(0)));
        await(() -> !got.isEmpty());
        SkuDetails coin = (SkuDetails) got.remove(0);
        KonamiIabBaseActivity.OnBuyFinishedListener listener = (result, info) -> { got.add(result); got.add(info); };

        // Buying by SkuDetails instead of by SKU lets the activity put the item's price and
        // currency into the developer payload, next to the nonce.
        activity.buyItem(coin, listener, "n1");
        Intent data = runPurchaseScreen(activity);
        activity.onActivityResult(KonamiIabBaseActivity.RC_IAB_REQUEST, data.getIntExtra("resultCode", 0), data);
        assertTrue(((IabResult) got.get(0)).isSuccess());
        Purchase purchase = (Purchase) got.get(1);
        assertEquals("coin_100", purchase.getSku());
        assertEquals("{\"nonce\":\"n1\",\"price\":120.0,\"currency\":\"JPY\"}", purchase.getDeveloperPayload());
        got.clear();

        activity.buyItem("coin_100", listener, "p2");
        Intent forged = runPurchaseScreen(activity);
        // Changing the SKU after the store signed the data breaks the signature. The result must
        // therefore be IABHELPER_VERIFICATION_FAILED with no purchase.
        forged.putExtra("INAPP_PURCHASE_DATA", forged.getStringExtra("INAPP_PURCHASE_DATA").replace("coin_100", "coin_550"));
        activity.onActivityResult(KonamiIabBaseActivity.RC_IAB_REQUEST, Activity.RESULT_OK, forged);
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, ((IabResult) got.get(0)).getResponse());
        assertNull(got.get(1));
    }

    @Test
    public void inventoryListsTheOwnedPurchaseAndConsumeRemovesIt() throws Exception {
        MainActivity activity = mainActivity(new PaidStore(app, KEYS));
        buy(activity, "coin_100", "p");
        Purchase bought = (Purchase) got.get(1);
        got.clear();

        activity.getInventory((result, purchases) -> got.add(purchases));
        await(() -> !got.isEmpty());
        List<?> owned = (List<?>) got.remove(0);
        assertEquals(1, owned.size());
        // Matching tokens show that the inventory entry is the purchase just bought.
        assertEquals(bought.getToken(), ((Purchase) owned.get(0)).getToken());

        activity.consumeItem(bought, (result, info) -> got.add(result));
        // Waits for the first consume to finish before starting the second. The second then finds
        // the item already consumed, and the two results keep their order.
        await(() -> got.size() == 1);
        activity.consumeItem(bought, (result, info) -> got.add(result));
        await(() -> got.size() == 2);
        assertTrue(((IabResult) got.get(0)).isSuccess());
        assertEquals(PlayStore.RESULT_ITEM_NOT_OWNED, ((IabResult) got.get(1)).getResponse());
    }

    @Test
    public void inventoryThatFailsVerificationGivesAFailureAndNoPurchases() throws Exception {
        PaidStore otherKeys = new PaidStore(app, newKeyPair());
        // The purchase is made in the store directly, signed with a key pair that PUBLIC_KEY does
        // not match.
        otherKeys.purchase(app.getPackageName(), "coin_100", "p");
        install(otherKeys);
        KonamiIabBaseActivity activity = Robolectric.setupActivity(KonamiIabBaseActivity.class);
        activity.initializeIAB(PUBLIC_KEY, false);
        await(activity::canMakePayment);
        activity.getInventory((result, purchases) -> { got.add(result); got.add(purchases); });
        await(() -> !got.isEmpty());
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, ((IabResult) got.get(0)).getResponse());
        // IabHelper replaces the inventory with an empty one on failure, so none of the stored
        // purchases reaches the listener.
        assertTrue(((List<?>) got.get(1)).isEmpty());
    }

    @Test
    public void afterOnDestroyResultsGoToTheSuperclass() throws Exception {
        MainActivity activity = mainActivity(new PaidStore(app, KEYS));
        activity.buyItem("coin_100", (result, info) -> got.add(result), "p");
        Intent data = runPurchaseScreen(activity);
        // The result arrives after onDestroy. The test expects no listener call, and subscriptions
        // to read as unsupported.
        activity.onDestroy();
        activity.onActivityResult(KonamiIabUnityPlayerActivity.RC_IAB_REQUEST, data.getIntExtra("resultCode", 0), data);
        assertTrue(got.isEmpty());
        assertFalse(activity.isSubscriptionsSupported());
    }

    /** The native game code's part: records what the native callbacks receive. */
    public static class NativeGame extends KonamiIabBaseNativeActivity {
        final List<Object> received = new ArrayList<>();

        @Override public void nativeOnBuyFinished(IabResult result, Purchase info) { received.add(info); }
        @Override public void nativeOnGetInventoryFinished(IabResult result, List<Purchase> purchases) { received.add(purchases); }
        @Override public void nativeOnGetItemDetailsFinished(IabResult result, List<SkuDetails> details) { received.add(details); }
        @Override public void nativeOnConsumeFinished(IabResult result, Purchase info) { received.add(result); }
    }

    @Test
    public void nativeActivityReportsEachResultThroughItsNativeCallbacks() throws Exception {
        install(new PaidStore(app, KEYS));
        // The activity is only constructed, not set up: no lifecycle method runs before
        // initializeIAB is called directly.
        NativeGame game = Robolectric.buildActivity(NativeGame.class).get();
        game.initializeIAB(PUBLIC_KEY, false);
        await(game::canMakePayment);

        game.getItemDetails(new String[] {"coin_100"});
        await(() -> game.received.size() == 1);
        assertEquals("coin_100", ((List<SkuDetails>) game.received.get(0)).get(0).getSku());

        game.buyItem("coin_100", "p");
        Intent data = runPurchaseScreen(game);
        game.onActivityResult(KonamiIabBaseNativeActivity.RC_IAB_REQUEST, data.getIntExtra("resultCode", 0), data);
        // The purchase is at index 1 because the details list took index 0.
        Purchase bought = (Purchase) game.received.get(1);
        assertEquals("coin_100", bought.getSku());

        game.getInventory();
        await(() -> game.received.size() == 3);
        assertEquals(1, ((List<?>) game.received.get(2)).size());

        game.consumeItem(bought);
        await(() -> game.received.size() == 4);
        assertTrue(((IabResult) game.received.get(3)).isSuccess());
    }
}
