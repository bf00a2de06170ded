/*
 * Native-activity counterpart of the billing base class. It has the same helper lifecycle, setup
 * flag and activity-result routing. Each request method posts its helper call through
 * runOnUiThread, and results go to native methods rather than to listener objects. The buy,
 * inventory, item-detail and consume paths each end in a matching native callback. initializeIAB
 * must still finish creating mHelper before any request runs, because the posted Runnables
 * dereference it without a check.
 */
package jp.obririx.android.common.iab;

import android.app.NativeActivity;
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

public class KonamiIabBaseNativeActivity extends NativeActivity {
	public static final String TAG = KonamiIabBaseNativeActivity.class.getSimpleName();

	/**
	 * False until setup succeeds with the helper still present; canMakePayment reads it.
	 */
	protected boolean mIsIabAvailable;

	// (arbitrary) request code for the purchase flow
	static final int RC_IAB_REQUEST = 10573;

	/**
	 * Assigned by initializeIAB and cleared by onDestroy; the posted Runnables read it when they
	 * run, not when they are posted.
	 */
	protected IabHelper mHelper;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resets availability so that billing is reported as off until setup completes.
		mIsIabAvailable = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Exceptions from dispose are ignored, so mHelper is always cleared afterwards.
		try {
			if (mHelper != null) mHelper.dispose();
		} catch (Exception e) {
		}
		// A pending setup callback checks this field and reports unavailability once it is null.
		mHelper = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Requests the helper does not recognise, and every request when there is no helper, fall
		// through to the superclass.
		if (null == mHelper || ! mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Every setup outcome reaches the listener when one is given: false on failure or after
	 * destruction, true on success.
	 */
	protected void initializeIAB(String base64EncodedPublicKey, boolean debuggable, final KonamiIabInitializationFinishedListener listener) {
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
				// Availability becomes true only if the helper still exists when setup completes.
				mIsIabAvailable = true;
				if(null != listener){
					listener.onInitializationFinished(mIsIabAvailable);
				}
			}
		});
	}
	/**
	 * The listener-less overload only updates the flag, which callers read through canMakePayment.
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
		return mIsIabAvailable;
	}

	public boolean isSubscriptionsSupported(){
		// Reports false without a helper; otherwise the helper decides.
		return (null == mHelper) ? false : mHelper.subscriptionsSupported();
	}

	/* ステータスフローイベント */
	public native void nativeOnBuyFinished(IabResult result, Purchase info);

	/* 購入 */
	public void buyItem(final String sku, final String developerPayload) {
		// The helper call runs on the UI thread, and the result comes back through
		// onActivityResult and then nativeOnBuyFinished.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mHelper.launchPurchaseFlow(KonamiIabBaseNativeActivity.this, sku, RC_IAB_REQUEST,
						new IabHelper.OnIabPurchaseFinishedListener() {
							@Override
							public void onIabPurchaseFinished(IabResult result, Purchase info) {
								nativeOnBuyFinished(result, info);
							}
						}, developerPayload);
			}
		});



	}


	/* インベントリ取得 */
	public native void nativeOnGetInventoryFinished(IabResult result, List<Purchase> purchases);

	public void getInventory() {
		// Posts the query to the UI thread; nativeOnGetInventoryFinished receives all purchases in
		// the inventory.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inv) {
						nativeOnGetInventoryFinished(result, inv.getAllPurchases());
					}
				});
			}
		});

	}


	/* アイテム詳細情報を取得 */
	public native void nativeOnGetItemDetailsFinished(IabResult result, List<SkuDetails> details);
	/**
	 * SKU details are collected in array order and missing ones are skipped; a failed query sends
	 * an empty list, still with its result.
	 */
	public void getItemDetails(final String[] skus) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "getItemDetails[Array]");
				List<String> skulist = Arrays.asList(skus);
				mHelper.queryInventoryAsync(true, skulist, new IabHelper.QueryInventoryFinishedListener() {
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inv) {
						List<SkuDetails> skudetails = new ArrayList<SkuDetails>();

						if (result.isSuccess()) {
							for (String sku : skus) {
								SkuDetails d = inv.getSkuDetails(sku);
								if (d != null) skudetails.add(d);
							}
						}

						nativeOnGetItemDetailsFinished(result, skudetails);
					}
				});
			}
		});

	}

	/**
	 * The native callback is shared with getItemDetails and here receives a list with zero or one
	 * entry.
	 */
	public void getItemDetail(final String sku) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				List<String> skus = new ArrayList<String>();
				skus.add(sku);
				mHelper.queryInventoryAsync(true, skus, new IabHelper.QueryInventoryFinishedListener() {
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inv) {
						List<SkuDetails> details = new ArrayList<SkuDetails>();

						if (result.isSuccess()) {
							SkuDetails d = inv.getSkuDetails(sku);
							if (d != null) details.add(d);
						}

						nativeOnGetItemDetailsFinished(result, details);
					}
				});
			}
		});
	}

	/* 購入済みアイテム消費 */
	public native void nativeOnConsumeFinished(IabResult result, Purchase info);

	/**
	 * The helper's (purchase, result) order is reversed for nativeOnConsumeFinished.
	 */
	public void consumeItem(final Purchase purchase) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
					@Override
					public void onConsumeFinished(Purchase purchase, IabResult result) {
						nativeOnConsumeFinished(result, purchase);
					}
				});
			}
		});

	}

}
