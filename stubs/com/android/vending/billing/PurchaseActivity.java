/*
 * Stand-in for the Play Store's purchase screen: it returns at once what the store decided,
 * RESULT_OK with the signed purchase, or RESULT_CANCELED.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.os.Bundle;

public class PurchaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean paid = getIntent().getIntExtra("RESPONSE_CODE", PlayStore.RESULT_USER_CANCELED) == PlayStore.RESULT_OK;
        setResult(paid ? RESULT_OK : RESULT_CANCELED, getIntent());
        finish();
    }
}
