package com.fenvevo.merchant.reader.api;

import android.app.Activity;
import android.content.Intent;

import com.fenvevo.checkout.core.models.TransactionInfo;

/**
 * Stand-in for the card-reader SDK's entry point. The SDK is served by no registry, and the card
 * reader and its sign-in are not rebuilt: login and checkout open ReaderActivity, this stand-in's
 * reader screen, which answers with the SDK's result codes. No card is ever charged unless a
 * test's own call to approveNextCheckout says so.
 */
public class SumUpAPI {
    static boolean loggedIn;
    static TransactionInfo approvedCheckout;

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public static void logout() {
        loggedIn = false;
    }

    /** The stand-in has no reader to wake. */
    public static void prepareForCheckout() {
    }

    public static void openLoginActivity(Activity activity, SumUpLogin login, int requestCode) {
        Intent intent = new Intent(activity, ReaderActivity.class)
                .setAction(ReaderActivity.ACTION_LOGIN)
                .putExtra(ReaderActivity.EXTRA_AFFILIATE_KEY, login.affiliateKey)
                .putExtra(ReaderActivity.EXTRA_ACCESS_TOKEN, login.accessToken);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void checkout(Activity activity, SumUpPayment payment, int requestCode) {
        Intent intent = new Intent(activity, ReaderActivity.class)
                .setAction(ReaderActivity.ACTION_CHECKOUT)
                .putExtra(ReaderActivity.EXTRA_TOTAL, payment.total)
                .putExtra(ReaderActivity.EXTRA_CURRENCY, payment.currency)
                .putExtra(ReaderActivity.EXTRA_TITLE, payment.title)
                .putExtra(ReaderActivity.EXTRA_FOREIGN_TRANSACTION_ID, payment.foreignTransactionId);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Test-only: the next checkout is approved and answers with this transaction. */
    public static void approveNextCheckout(TransactionInfo transactionInfo) {
        approvedCheckout = transactionInfo;
    }
}
