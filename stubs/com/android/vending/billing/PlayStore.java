/*
 * Stand-in for the Play Store's billing service: a plain store that supports in-app items and
 * subscriptions, lists the items of catalogue.json beside it, owns nothing at the start and
 * answers unpaid: every purchase ends as canceled by the user. It holds no key and signs
 * nothing; only a test may subclass it to let a purchase go through.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

public class PlayStore extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final JSONObject catalogue;
    /** Owned in-app purchases by token: {sku, purchase JSON, signature}. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();

    public PlayStore(Context context) {
        this.context = context;
        try (InputStream in = PlayStore.class.getResourceAsStream("catalogue.json")) {
            catalogue = new JSONObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        } catch (Exception e) {
            throw new IllegalStateException("catalogue.json unreadable", e);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        boolean known = "inapp".equals(type) || "subs".equals(type);
        return apiVersion >= 3 && known ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject item = catalogue.optJSONObject(sku);
            if (item != null && type.equals(item.optString("type"))) {
                try {
                    details.add(new JSONObject(item.toString()).put("productId", sku).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle response = response(RESULT_OK);
        response.putStringArrayList("DETAILS_LIST", details);
        return response;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!catalogue.has(sku)) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        // The purchase outcome is fixed here, when the buy intent is built, and travels as extras;
        // the real store gets it from the user on its own screen.
        Intent screen = new Intent(context, PurchaseActivity.class).putExtras(purchase(packageName, sku, developerPayload));
        Bundle response = response(RESULT_OK);
        response.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return response;
    }

    /** What the purchase screen returns: here the user always cancels. */
    protected Bundle purchase(String packageName, String sku, String developerPayload) {
        return response(RESULT_USER_CANCELED);
    }

    /** Records an owned purchase; called only by a test's paid store. */
    protected void own(String sku, String token, String purchaseJson, String signature) {
        owned.put(token, new String[] {sku, purchaseJson, signature});
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        // Only inapp purchases are listed and the continuation token is ignored. Subscriptions
        // therefore always come back empty and no continuation token is returned, unlike the real
        // service, which lists owned subscriptions and pages long lists.
        if ("inapp".equals(type)) {
            for (String[] purchase : owned.values()) {
                skus.add(purchase[0]);
                data.add(purchase[1]);
                signatures.add(purchase[2]);
            }
        }
        Bundle response = response(RESULT_OK);
        response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return response;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    protected static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
