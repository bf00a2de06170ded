/*
 * Billing base class for a Unity player activity, mirroring the plain-activity variant with the
 * same helper lifecycle and result routing. Only the listener form of initializeIAB exists here,
 * so callers learn availability through the listener or through canMakePayment. Purchase,
 * inventory, item-detail and consume requests go to the helper, and their results go to listeners.
 * getInventory differs from the other variants by sending an empty purchase list when the query
 * fails. initializeIAB must run first, because the request methods use mHelper directly.
 */
package jp.obririx.android.common.iab;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.obririx.android.common.iab.util.IabHelper;
import jp.obririx.android.common.iab.util.IabResult;
import jp.obririx.android.common.iab.util.Inventory;
import jp.obririx.android.common.iab.util.Purchase;
import jp.obririx.android.common.iab.util.SkuDetails;

public class KonamiIabUnityPlayerActivity extends UnityPlayerActivity {
	public static final String TAG = KonamiIabUnityPlayerActivity.class.getSimpleName();

	/**
	 * Turned on only by a setup callback that succeeds while mHelper is still set.
	 */
	protected boolean mIsIabAvailable;

	// (arbitrary) request code for the purchase flow
	static final int RC_IAB_REQUEST = 10573;

	/**
	 * Set by initializeIAB and nulled by onDestroy; request methods assume it is present.
	 */
	protected IabHelper mHelper;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Availability starts as false for each creation and waits for the setup callback.
		mIsIabAvailable = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Failures in dispose are swallowed so that the field is still cleared.
		try {
			if (mHelper != null) mHelper.dispose();
		} catch (Exception e) {
		}
		// After this, a setup callback that is still in flight takes its not-available branch.
		mHelper = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper is consulted first; unhandled results, or any result when no helper exists,
		// go to the superclass.
		if (null == mHelper || ! mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Notifies the listener, if present, with false after a failed setup or after destruction, and
	 * with true otherwise.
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
				mIsIabAvailable = true;
				if(null != listener){
					listener.onInitializationFinished(mIsIabAvailable);
				}
			}
		});
	}


	public boolean canMakePayment() {
		return mIsIabAvailable;
	}

	public boolean isSubscriptionsSupported(){
		// False when there is no helper; otherwise the helper's own answer.
		return (null == mHelper) ? false : mHelper.subscriptionsSupported();
	}

	/* ステータスフローイベント */
	/* 購入 */
	public interface OnBuyFinishedListener {
		void onBuyFinished(IabResult result, Purchase info);
	}

	public void buyItem(String sku, final OnBuyFinishedListener listener, String developerPayload) {
		// The outcome reaches the listener only after onActivityResult has routed RC_IAB_REQUEST
		// to the helper.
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

	/* インベントリ取得 */
	public interface OnGetInventoryFinishedListener {
		void onGetInventoryFinished(IabResult result, List<Purchase> purchases);
	}

	public void getInventory(final OnGetInventoryFinishedListener listener) {
		mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				// Starts as an empty list and is replaced by the inventory's purchases only on
				// success, so the listener never receives a null list.
				List<Purchase> allPurchases = new ArrayList<Purchase>();
				if(result.isSuccess()) {
					allPurchases = inv.getAllPurchases();
				}
				if(null != listener){
					listener.onGetInventoryFinished(result, allPurchases);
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
		// Details are collected in input order only on success, skipping SKUs the inventory has no
		// entry for.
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

				if(null != listener){
					listener.onGetItemDetailsFinished(result, skudetails);
				}
			}
		});
	}

	public void getItemDetail(final String sku, final OnGetItemDetailsFinishedListener listener) {
		// A one-element query list means the listener receives at most one details entry.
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
		// Swaps the helper's (purchase, result) into the listener's (result, purchase) order.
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
