/*
 * Base activity that wraps an IabHelper for in-app billing. initializeIAB creates the helper and
 * starts its asynchronous setup, and the setup callback decides mIsIabAvailable. The public
 * request methods forward purchase, inventory, item-detail and consume calls to the helper and
 * pass its results on to listeners the caller supplies. onActivityResult hands results back to the
 * helper so that a purchase flow started by buyItem can complete. onDestroy disposes the helper
 * and clears it. initializeIAB must run before any request method, because those methods use
 * mHelper without a null check.
 */
package jp.obririx.android.common.iab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.obririx.android.common.iab.util.IabHelper;
import jp.obririx.android.common.iab.util.IabResult;
import jp.obririx.android.common.iab.util.Inventory;
import jp.obririx.android.common.iab.util.Purchase;
import jp.obririx.android.common.iab.util.SkuDetails;

public class KonamiIabBaseActivity extends Activity {
	public static final String TAG = KonamiIabBaseActivity.class.getSimpleName();

	/**
	 * Set to false in onCreate and set to true only by a setup callback that succeeds while the
	 * helper is still present; canMakePayment reports it.
	 */
	protected boolean mIsIabAvailable;

	// (arbitrary) request code for the purchase flow
	static final int RC_IAB_REQUEST = 10573;

	/**
	 * Null until initializeIAB runs and null again after onDestroy; the request methods
	 * dereference it directly.
	 */
	protected IabHelper mHelper;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Billing counts as unavailable until the asynchronous setup reports success.
		mIsIabAvailable = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any exception from dispose is swallowed so that teardown always reaches the null
		// assignment below.
		try {
			if (mHelper != null) mHelper.dispose();
		} catch (Exception e) {
		}
		// Clearing the field lets a setup callback that is still pending see that the helper is
		// gone and report billing as unavailable.
		mHelper = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The null check comes first so short-circuiting avoids a null dereference; when the
		// helper does not claim the request, the default Activity handling runs instead.
		if (null == mHelper || ! mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The listener, which may be null, is told the outcome on every path: false if setup failed,
	 * false if the activity was destroyed meanwhile, and true otherwise.
	 */
	protected void initializeIAB(String base64EncodedPublicKey, boolean debuggable, final KonamiIabInitializationFinishedListener listener) {
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		mHelper.enableDebugLogging(debuggable);
		Log.d(TAG, "Starting setup.");
		// startSetup returns at once; the flag changes only later, inside this callback.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.e(TAG, "Problem setting up in-app billing: " + result);
					// Failure still notifies the listener, so the caller learns the outcome either
					// way.
					mIsIabAvailable = false;
					if(null != listener){
						listener.onInitializationFinished(mIsIabAvailable);
					}
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null){
					mIsIabAvailable = false;
					if(null != listener){
						listener.onInitializationFinished(mIsIabAvailable);
					}
					return;
				}
				// Success counts only when the helper survived until the callback ran.
				mIsIabAvailable = true;
				if(null != listener){
					listener.onInitializationFinished(mIsIabAvailable);
				}
			}
		});
	}
	/**
	 * Makes the same state changes as the listener overload but notifies no one, so callers must
	 * poll canMakePayment afterwards.
	 */
	protected void initializeIAB(String base64EncodedPublicKey, boolean debuggable) {
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		mHelper.enableDebugLogging(debuggable);
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.e(TAG, "Problem setting up in-app billing: " + result);
					mIsIabAvailable = false;
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null){
					mIsIabAvailable = false;
					return;
				}
				mIsIabAvailable = true;
			}
		});
	}


	public boolean canMakePayment() {
		// Stays false until setup has succeeded, and is reset to false by each onCreate.
		return mIsIabAvailable;
	}

	public boolean isSubscriptionsSupported(){
		// Reports false when no helper exists; otherwise the helper gives the answer.
		return (null == mHelper) ? false : mHelper.subscriptionsSupported();
	}

	/* ステータスフローイベント */
	/* 購入 */
	public interface OnBuyFinishedListener {
		void onBuyFinished(IabResult result, Purchase info);
	}

	public void buyItem(String sku, final OnBuyFinishedListener listener, String developerPayload) {
		// The purchase result arrives through onActivityResult, which passes RC_IAB_REQUEST to
		// handleActivityResult; only then does this callback reach the listener.
		mHelper.launchPurchaseFlow(this, sku, RC_IAB_REQUEST,
				new IabHelper.OnIabPurchaseFinishedListener() {
					@Override
					public void onIabPurchaseFinished(IabResult result, Purchase info) {
						if(null != listener){
							listener.onBuyFinished(result, info);
						}
					}
				}, developerPayload);
	}
	/**
	 * Builds a JSON payload by string concatenation and buys the SKU with it. For example, nonce
	 * "abc", price 1.99 and currency "JPY" give {"nonce":"abc","price":1.99,"currency":"JPY"},
	 * with the price written the way Java prints the returned value.
	 */
	public void buyItem(SkuDetails sku, final OnBuyFinishedListener listener, String nonce) {
		String payload = "{\"nonce\":\"";
		payload += nonce;
		payload += "\",\"price\":";
		payload += sku.getFloatPrice();
		payload += ",\"currency\":\"" + sku.getPriceCurrencyCode() + "\"}";

		buyItem(sku.getSku(), listener, payload);
	}

	/* インベントリ取得 */
	public interface OnGetInventoryFinishedListener {
		void onGetInventoryFinished(IabResult result, List<Purchase> purchases);
	}

	public void getInventory(final OnGetInventoryFinishedListener listener) {
		// The listener receives every purchase the inventory holds, along with the raw result.
		mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				if(null != listener){
					listener.onGetInventoryFinished(result, inv.getAllPurchases());
				}
			}
		});
	}

	/* アイテム詳細情報を取得 */
	public interface OnGetItemDetailsFinishedListener {
		void onGetItemDetailsFinished(IabResult result, List<SkuDetails> details);
	}

	public void getItemDetails(final String[] skus, final OnGetItemDetailsFinishedListener listener) {
		Log.d(TAG, "getItemDetails[Array]");
		// Arrays.asList wraps the caller's array rather than building a new list.
		List<String> skulist = Arrays.asList(skus);
		mHelper.queryInventoryAsync(true, skulist, new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				List<SkuDetails> skudetails = new ArrayList<SkuDetails>();

				// On success, details are gathered in the order of the input array, and SKUs with
				// no details are skipped; for example {"a","b"} with only "a" known yields one
				// entry. On failure the list stays empty.
				if (result.isSuccess()) {
					for (String sku : skus) {
						SkuDetails d = inv.getSkuDetails(sku);
						if (d != null) skudetails.add(d);
					}
				}

				if(null != listener){
					listener.onGetItemDetailsFinished(result, skudetails);
				}
			}
		});
	}

	public void getItemDetail(final String sku, final OnGetItemDetailsFinishedListener listener) {
		// Wraps the single SKU in a one-element list, so the listener receives either zero or one
		// details entry.
		List<String> skulist = new ArrayList<String>();
		skulist.add(sku);
		mHelper.queryInventoryAsync(true, skulist, new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				List<SkuDetails> details = new ArrayList<SkuDetails>();

				if (result.isSuccess()) {
					SkuDetails d = inv.getSkuDetails(sku);
					if (d != null) details.add(d);
				}

				if(null != listener){
					listener.onGetItemDetailsFinished(result, details);
				}
			}
		});
	}

	/* 購入済みアイテム消費 */
	public interface OnConsumeFinishedListener {
		void onConsumeFinished(IabResult result, Purchase info);
	}

	public void consumeItem(Purchase purchase, final OnConsumeFinishedListener listener) {
		// The helper passes (purchase, result); the listener receives them swapped as (result,
		// purchase).
		mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
			@Override
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				if(null != listener){
					listener.onConsumeFinished(result, purchase);
				}
			}
		});
	}

}
