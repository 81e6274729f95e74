/*
 * Picks the result from the intent action and SumUpAPI's shared flags: a login checks key, then
 * token, then prior login. Any other action counts as checkout, and an approved checkout is used
 * once and cleared.
 */
package com.fenvevo.merchant.reader.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the card-reader SDK's login and checkout screens: it finishes at once with
 * RESULT_OK and the SDK's result code in "smp-result-code", and for an approved checkout the
 * transaction in "tx-info".
 */
public class ReaderActivity extends Activity {
    static final String ACTION_LOGIN = "com.fenvevo.merchant.reader.api.LOGIN";
    static final String ACTION_CHECKOUT = "com.fenvevo.merchant.reader.api.CHECKOUT";
    static final String EXTRA_AFFILIATE_KEY = "affiliate-key";
    static final String EXTRA_ACCESS_TOKEN = "access-token";
    static final String EXTRA_TOTAL = "total";
    static final String EXTRA_CURRENCY = "currency";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_FOREIGN_TRANSACTION_ID = "foreign-transaction-id";

    static final int RESULT_SUCCESSFUL = 1;
    static final int RESULT_ERROR_TRANSACTION_FAILED = 2;
    static final int RESULT_ERROR_INVALID_TOKEN = 5;
    static final int RESULT_ERROR_NOT_LOGGED_IN = 8;
    static final int RESULT_ERROR_INVALID_AFFILIATE_KEY = 10;
    static final int RESULT_ERROR_ALREADY_LOGGED_IN = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        int code;
        if (ACTION_LOGIN.equals(getIntent().getAction())) {
            String affiliateKey = getIntent().getStringExtra(EXTRA_AFFILIATE_KEY);
            String accessToken = getIntent().getStringExtra(EXTRA_ACCESS_TOKEN);
            if (affiliateKey == null || affiliateKey.isEmpty()) {
                code = RESULT_ERROR_INVALID_AFFILIATE_KEY;
            } else if (accessToken == null || accessToken.isEmpty()) {
                code = RESULT_ERROR_INVALID_TOKEN;
            } else if (SumUpAPI.loggedIn) {
                code = RESULT_ERROR_ALREADY_LOGGED_IN;
            } else {
                SumUpAPI.loggedIn = true;
                code = RESULT_SUCCESSFUL;
            }
        } else if (!SumUpAPI.loggedIn) {
            code = RESULT_ERROR_NOT_LOGGED_IN;
        } else if (SumUpAPI.approvedCheckout == null) {
            code = RESULT_ERROR_TRANSACTION_FAILED;
        } else {
            code = RESULT_SUCCESSFUL;
            result.putExtra("tx-info", SumUpAPI.approvedCheckout);
            SumUpAPI.approvedCheckout = null;
        }
        setResult(RESULT_OK, result.putExtra("smp-result-code", code));
        finish();
    }
}
