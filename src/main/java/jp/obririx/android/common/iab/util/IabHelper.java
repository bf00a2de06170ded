/*
 * Wraps the billing service that startSetup binds from the Play Store package and checks for
 * in-app support. The purchase, query and consume calls need the connected service and report
 * IABHELPER_NOT_SET_UP without it. A purchase runs in two halves: launchPurchaseFlow stores the
 * request code and listener and starts the store's screen, and handleActivityResult later matches
 * that code and reports the outcome once. Inventory queries and consumes each run on a new thread
 * and post their results through the main-looper handler. A purchase is accepted only after
 * verifyPurchase checks its signature against the constructor's key; dispose unbinds and clears
 * the shared state.
 */
package jp.obririx.android.common.iab.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Play Store's in-app billing service (version 3): binds to it, checks support,
 * queries item details and owned purchases, runs the purchase flow and consumes purchases.
 * Every purchase must carry a signature that verifies against the app's public key. Results
 * reach the listeners on the main thread.
 */
public class IabHelper {
	public static final String TAG = "IabHelper";

	// Response codes of the billing service
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Also reported when the connection yields no service object, or when bindService fails.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// Response codes of this helper
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * The negative codes below are produced by this helper itself, as opposed to codes passed on
	 * from the service.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_NOT_SET_UP = -1007;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";
	/**
	 * Passed as the API version on every call to the service.
	 */
	static final int API_VERSION = 3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	/**
	 * Unlike the purchase listener, this one takes the purchase first and the result second.
	 */
	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * The application context set by the constructor. dispose nulls it, and onServiceConnected
	 * checks for that, so a connection that arrives after dispose does nothing.
	 */
	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog = false;
	/**
	 * Set during setup, and only when in-app billing itself is supported. When it is true,
	 * queryInventory also lists subscription purchases.
	 */
	boolean mSubscriptionsSupported = false;
	/**
	 * Set when the service connects and cleared on disconnect or dispose. The background threads
	 * copy it into a local before use, so it cannot change under them.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Bound to the main looper, so results from the query and consume threads reach their
	 * listeners on the main thread.
	 */
	final Handler mMainHandler = new Handler(Looper.getMainLooper());

	// The purchase flow waiting for its activity result
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeping only the application context means the helper does not hold on to an activity
		// passed in.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}

	/**
	 * Binds to the billing service. The listener hears once whether in-app billing is usable.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				if (mContext == null) return; // disposed meanwhile
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					String packageName = mContext.getPackageName();
					// A null binder makes asInterface return null, which is reported as billing
					// unavailable instead of failing on the call.
					int response = (mService == null) ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
							: mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						result = new IabResult(response, "Error checking for billing v3 support.");
					} else {
						// A failed subscription check still counts as a successful setup; only the
						// flag stays false.
						mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
						logDebug("Subscriptions supported: " + mSubscriptionsSupported);
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				if (listener != null) listener.onIabSetupFinished(result);
			}
		};
		// The explicit package makes the bind reach the Play Store's billing service and no other
		// app's.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When bindService returns false, the listener hears at once on this thread. Otherwise it
		// hears only from onServiceConnected, so a bind that never connects never reports.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE) && listener != null) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		logDebug("Disposing.");
		// Calling dispose twice is harmless: the second call finds the connection null and skips
		// unbinding.
		if (mServiceConn != null && mContext != null) mContext.unbindService(mServiceConn);
		mContext = null;
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public boolean subscriptionsSupported() {
		return mSubscriptionsSupported;
	}

	/**
	 * Starts the store's purchase screen for an in-app item; the outcome arrives through the
	 * activity's onActivityResult, which must hand it to handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result;
		// Without a connected service, the listener hears NOT_SET_UP at once.
		if (mService == null) {
			result = new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up.");
		} else {
			try {
				logDebug("Constructing buy intent for " + sku);
				// Always asks for an in-app item, never a subscription.
				Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
				int response = buyIntentBundle.getInt("RESPONSE_CODE");
				if (response != BILLING_RESPONSE_RESULT_OK) {
					result = new IabResult(response, "Unable to buy item " + sku);
				} else {
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					// Stored before the screen starts, so handleActivityResult can match the
					// result to this flow.
					mRequestCode = requestCode;
					mPurchaseListener = listener;
					// Returning here leaves the listener to be called from handleActivityResult.
					// The error paths fall through to the call below, which runs on the caller's
					// thread.
					act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					return;
				}
			} catch (IntentSender.SendIntentException e) {
				// The screen never started, so no result will come to clear the pending listener.
				mPurchaseListener = null;
				result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
			} catch (RemoteException e) {
				result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
			}
		}
		if (listener != null) listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Finishes the pending purchase flow. Returns false for any other request code, so that the
	 * activity handles that result itself.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result is handled only once. The listener is cleared before it is called, so a
		// repeated result with the same code returns false.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		IabResult result;
		Purchase purchase = null;
		if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else if (resultCode == Activity.RESULT_OK && data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK) == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// The signature is checked before the JSON is parsed, so altered purchase data never
			// becomes a Purchase.
			if (!verifyPurchase(mSignatureBase64, purchaseData, signature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					purchase = new Purchase(purchaseData);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		} else if (resultCode == Activity.RESULT_OK) {
			// Reached only when RESPONSE_CODE is present and nonzero, so the default 0 never
			// applies.
			result = new IabResult(data.getIntExtra("RESPONSE_CODE", 0), "Problem purchasing item.");
		} else if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		}
		logDebug("Purchase finished: " + result);
		if (listener != null) listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		// Queries item details too, with no extra SKUs.
		queryInventoryAsync(true, null, listener);
	}

	/**
	 * Lists the owned purchases and, with querySkuDetails, the details of those items and of
	 * moreSkus. The listener always gets an Inventory, empty on failure.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// Each call starts its own thread; concurrent queries are not serialised against each
		// other.
		new Thread(new Runnable() {
			public void run() {
				Inventory inv = new Inventory();
				IabResult result;
				try {
					result = queryInventory(inv, querySkuDetails, moreSkus);
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				// On failure the partly filled inventory is dropped, so the listener sees an empty
				// one and never a partial list of purchases.
				final Inventory found = result.isSuccess() ? inv : new Inventory();
				final IabResult finalResult = result;
				mMainHandler.post(new Runnable() {
					public void run() {
						if (listener != null) listener.onQueryInventoryFinished(finalResult, found);
					}
				});
			}
		}, "IabHelper-queryInventory").start();
	}

	IabResult queryInventory(Inventory inv, boolean querySkuDetails, List<String> moreSkus) throws RemoteException, JSONException {
		// Read once into a local, so a dispose during the query cannot null the service between
		// its calls.
		IInAppBillingService service = mService;
		if (service == null) return new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up.");
		String packageName = mContext.getPackageName();

		List<String> types = new ArrayList<String>();
		types.add(ITEM_TYPE_INAPP);
		if (mSubscriptionsSupported) types.add(ITEM_TYPE_SUBS);
		for (String type : types) {
			// Called once per item type, with a null continuation token.
			Bundle owned = service.getPurchases(API_VERSION, packageName, type, null);
			int response = owned.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The data and signature lists are matched by index. One purchase that fails
			// verification fails the whole query.
			for (int i = 0; i < data.size(); i++) {
				if (!verifyPurchase(mSignatureBase64, data.get(i), signatures.get(i))) {
					return new IabResult(IABHELPER_VERIFICATION_FAILED, "Error refreshing inventory (verifying purchases).");
				}
				// Inventory keys purchases by SKU, so a second purchase of the same SKU replaces
				// the first.
				inv.addPurchase(new Purchase(data.get(i)));
			}
		}

		if (querySkuDetails) {
			ArrayList<String> skus = new ArrayList<String>();
			for (Purchase p : inv.getAllPurchases()) skus.add(p.getSku());
			if (moreSkus != null) {
				// Owned SKUs come first, then any moreSkus not already present. For example, owned
				// [a] with moreSkus [b, a] asks for [a, b].
				for (String sku : moreSkus) if (!skus.contains(sku)) skus.add(sku);
			}
			// An empty list skips the details call; the query still succeeds, with no details.
			if (!skus.isEmpty()) {
				Bundle query = new Bundle();
				query.putStringArrayList("ITEM_ID_LIST", skus);
				// Details are always requested as in-app items, including for the SKUs of owned
				// subscriptions.
				Bundle details = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
				int response = details.getInt("RESPONSE_CODE");
				if (response != BILLING_RESPONSE_RESULT_OK) {
					return new IabResult(response, "Error refreshing inventory (querying prices of items).");
				}
				for (String json : details.getStringArrayList("DETAILS_LIST")) {
					inv.addSkuDetails(new SkuDetails(json));
				}
			}
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * Consumes an owned purchase so that the item can be bought again.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					IInAppBillingService service = mService;
					// With no service, the helper's NOT_SET_UP code is reported as if the service
					// had returned it.
					int response = (service == null) ? IABHELPER_NOT_SET_UP
							: service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = (response == BILLING_RESPONSE_RESULT_OK)
							? new IabResult(response, "Successful consume of sku " + purchase.getSku())
							: new IabResult(response, "Error consuming sku " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
				}
				final IabResult finalResult = result;
				mMainHandler.post(new Runnable() {
					public void run() {
						if (listener != null) listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}, "IabHelper-consume").start();
	}

	/**
	 * True when signature is a valid SHA1withRSA signature of purchaseData under the base64
	 * X.509 public key.
	 */
	static boolean verifyPurchase(String base64PublicKey, String purchaseData, String signature) {
		// Any missing part fails verification instead of throwing.
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature)) {
			Log.e(TAG, "Purchase verification failed: missing data.");
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(purchaseData.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Purchase verification failed: " + e);
			return false;
		}
	}
}
