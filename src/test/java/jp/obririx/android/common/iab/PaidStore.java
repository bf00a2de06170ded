/*
 * Subclasses the stub Play Store so that a purchase succeeds. Each call builds purchase JSON with
 * a freshly numbered order and token and signs it with SHA1withRSA under the tests' private key.
 * It records the purchase as owned, so later getPurchases and consumePurchase calls see it, and
 * returns the JSON and its signature in the response bundle.
 */
package jp.obririx.android.common.iab;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.PlayStore;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Signature;

import org.json.JSONException;
import org.json.JSONObject;

/** The tests' own store that lets a purchase go through, signed with the tests' key pair. */
class PaidStore extends PlayStore {
    private final KeyPair keys;
    /**
     * Counts purchases made through this store. The first purchase gets order-1 and token-1, the
     * second order-2 and token-2.
     */
    private int orders;

    PaidStore(Context context, KeyPair keys) {
        super(context);
        this.keys = keys;
    }

    @Override
    protected Bundle purchase(String packageName, String sku, String developerPayload) {
        try {
            String token = "token-" + (++orders);
            String json = new JSONObject().put("orderId", "order-" + orders).put("packageName", packageName)
                    .put("productId", sku).put("purchaseState", 0).put("developerPayload", developerPayload)
                    .put("purchaseToken", token).toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys.getPrivate());
            signer.update(json.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the Base64 signature on one line with no trailing newline.
            String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
            // Recorded before the bundle is returned, so a getPurchases call right after the
            // purchase already lists it.
            own(sku, token, json, signature);
            Bundle result = response(RESULT_OK);
            result.putString("INAPP_PURCHASE_DATA", json);
            result.putString("INAPP_DATA_SIGNATURE", signature);
            return result;
        } catch (JSONException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
