package jp.obririx.android.common.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store listing of one item, read from the details JSON.
 */
public class SkuDetails {
	String mSku;
	String mPrice;
	long mPriceAmountMicros;
	String mPriceCurrencyCode;
	String mTitle;
	String mJson;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		JSONObject o = new JSONObject(mJson);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		mPriceAmountMicros = o.optLong("price_amount_micros");
		mPriceCurrencyCode = o.optString("price_currency_code");
		mTitle = o.optString("title");
	}

	public String getSku() { return mSku; }
	/** The formatted price, as shown to the user, e.g. "¥120". */
	public String getPrice() { return mPrice; }
	/** The price in currency units, e.g. 120.0 for 120000000 micros. */
	public float getFloatPrice() { return mPriceAmountMicros / 1000000f; }
	public String getPriceCurrencyCode() { return mPriceCurrencyCode; }
	public String getTitle() { return mTitle; }

	@Override
	public String toString() { return "SkuDetails:" + mJson; }
}
