/*
 * Parses the purchase JSON once, keeping its SKU, token and developer payload. optString turns a
 * missing key into an empty string, and invalid JSON throws JSONException. toString shows the
 * unparsed JSON.
 */
package jp.obririx.android.common.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item, read from the purchase JSON that the store signed.
 */
public class Purchase {
	String mSku;
	String mToken;
	String mDeveloperPayload;
	String mOriginalJson;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() { return mSku; }
	public String getToken() { return mToken; }
	public String getDeveloperPayload() { return mDeveloperPayload; }

	@Override
	public String toString() { return "Purchase:" + mOriginalJson; }
}
