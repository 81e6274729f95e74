/*
 * Drives the SumupTerminal plugin through its execute entry point with JSON argument arrays and
 * reads each answer from a Recorder. Login and makePayment start a reader screen for a result: the
 * test builds that screen from the started intent and hands its result back to the host activity.
 * getToken, getTransactionHistory and getReceiptDetails call a REST API. A MockWebServer answers
 * them, and its URL is written into the web view's SumupApiBaseUrl preference before each test.
 * Errors arrive as ERROR results whose message is a JSON object holding a numeric code and an
 * error name.
 */
package com.seldalio.darwin.plugins.cardreaders.sumup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenvevo.checkout.core.models.TransactionInfo;
import com.fenvevo.merchant.reader.api.ReaderActivity;
import com.fenvevo.merchant.reader.api.SumUpAPI;
import com.seldalio.driver.CordovaHost;
import com.seldalio.driver.CordovaHost.Recorder;
import com.seldalio.driver.MainActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.math.BigDecimal;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The plugin as the app calls it: the SDK stand-in's reader screen answers login and checkout,
 * and a MockWebServer plays the payment service's REST API.
 */
@RunWith(RobolectricTestRunner.class)
public class SumupTerminalTest {
    /**
     * Expected error messages reused by several tests; they are compared as exact strings, so key
     * order and spacing must match what the plugin sends.
     */
    private static final String NOT_LOGGED_IN = "{\"code\":28,\"error\":\"NOT_LOGGED_IN\"}";
    private static final String TRANSACTION_FAILED = "{\"code\":23,\"error\":\"TRANSACTION_FAILED\"}";

    private MainActivity activity;
    private SumupTerminal terminal;
    /**
     * Started in setup and shut down after each test; responses queued with enqueue are served in
     * order, one per request.
     */
    private final MockWebServer api = new MockWebServer();

    @Before
    public void startApp() throws Exception {
        // Clears the login state held behind the static SumUpAPI so every test starts logged out,
        // which the NOT_LOGGED_IN and isLoggedIn "false" checks rely on.
        SumUpAPI.logout();
        activity = CordovaHost.start().get();
        // With activity checking on, Robolectric fails a startActivity whose intent does not
        // resolve to an activity declared in the manifest, so the reader screen must be declared.
        shadowOf(activity.getApplication()).checkActivities(true);
        terminal = CordovaHost.plugin(activity, "SumupTerminal");
        api.start();
        // MockWebServer's root URL ends in "/", and pointApiAt strips that slash because the
        // plugin's request paths start with one, as "/token" shows.
        pointApiAt(api.url("/").toString());
    }

    @After
    public void stopApi() throws Exception {
        api.shutdown();
    }

    private void pointApiAt(String url) throws Exception {
        CordovaHost.webView(activity).getPreferences().set("SumupApiBaseUrl", url.replaceAll("/$", ""));
    }

    /**
     * execute must return true for a known action; the answer may come later, so callers read it
     * from the returned recorder with next().
     */
    private Recorder call(String action, String args) throws Exception {
        Recorder recorder = new Recorder();
        assertTrue(terminal.execute(action, new JSONArray(args), recorder));
        return recorder;
    }

    /** Android's part: runs the screen the plugin started and hands its result back. */
    private PluginResult readerAnswers(Recorder recorder) throws Exception {
        // Takes the one screen the plugin started for a result; if the plugin started none, this
        // is null and the next line throws.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // create() runs the reader screen's onCreate with the plugin's intent, and the assertion
        // requires the screen to set its result and finish inside onCreate.
        Activity reader = Robolectric.buildActivity(ReaderActivity.class, started.intent).create().get();
        assertTrue(reader.isFinishing());
        // Delivers the screen's result code and intent to the host activity, which routes them to
        // the plugin; the plugin's answer then reaches the recorder.
        shadowOf(activity).receiveResult(started.intent, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        return recorder.next();
    }

    private static void assertAnswer(PluginResult.Status status, String message, PluginResult result) {
        // PluginResult.getStatus returns an int, so the expected status is compared by ordinal; a
        // null message skips the message check.
        assertEquals(status.ordinal(), result.getStatus());
        if (message != null) assertEquals(message, result.getMessage());
    }

    private void logIn() throws Exception {
        // Waiting for setup's own answer makes sure the API key is in place before login starts.
        call("setupWithAPIKey", "[\"affiliate-key\"]").next();
        assertAnswer(PluginResult.Status.OK, null, readerAnswers(call("login", "[\"access-token\"]")));
    }

    private String isLoggedIn() throws Exception {
        return call("isLoggedIn", "[]").next().getMessage();
    }

    @Test
    public void loginAfterSetupLogsIn() throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), call("setupWithAPIKey", "[\"affiliate-key\"]").next().getStatus());
        assertAnswer(PluginResult.Status.OK, null, readerAnswers(call("login", "[\"access-token\"]")));
        // isLoggedIn answers with the string "true" or "false" as its message.
        assertEquals("true", isLoggedIn());
        // A second login while already logged in still opens the reader screen and answers OK.
        assertAnswer(PluginResult.Status.OK, null, readerAnswers(call("login", "[\"access-token\"]")));
    }

    @Test
    public void loginFailuresAreMappedToPluginErrors() throws Exception {
        // Without setupWithAPIKey, login still reaches the reader screen, and the screen fails it
        // with code 29, INVALID_API_KEY.
        assertAnswer(PluginResult.Status.ERROR, "{\"code\":29,\"error\":\"INVALID_API_KEY\"}",
                readerAnswers(call("login", "[\"access-token\"]")));
        call("setupWithAPIKey", "[\"affiliate-key\"]").next();
        // After setup, an empty access token fails with code 26, INVALID_TOKEN, and the failed
        // logins leave the plugin logged out.
        assertAnswer(PluginResult.Status.ERROR, "{\"code\":26,\"error\":\"INVALID_TOKEN\"}",
                readerAnswers(call("login", "[\"\"]")));
        assertEquals("false", isLoggedIn());
    }

    @Test
    public void logoutLogsOut() throws Exception {
        logIn();
        assertEquals(PluginResult.Status.OK.ordinal(), call("logout", "[]").next().getStatus());
        assertEquals("false", isLoggedIn());
    }

    @Test
    public void prepareTerminalNeedsALogin() throws Exception {
        // Before login, the answer comes straight from the call with no screen started; after
        // logIn, prepareTerminal answers OK, also without a screen.
        assertAnswer(PluginResult.Status.ERROR, NOT_LOGGED_IN, call("prepareTerminal", "[]").next());
        logIn();
        assertAnswer(PluginResult.Status.OK, null, call("prepareTerminal", "[]").next());
    }

    @Test
    public void makePaymentAnswersTheCheckout() throws Exception {
        // Arguments in order: amount, currency, title and the foreign transaction id.
        String payment = "[12.5, \"EUR\", \"Fare\", \"uuid-1\"]";
        assertAnswer(PluginResult.Status.ERROR, NOT_LOGGED_IN, call("makePayment", payment).next());
        logIn();
        // With no approval queued, the checkout screen fails the payment with TRANSACTION_FAILED.
        assertAnswer(PluginResult.Status.ERROR, TRANSACTION_FAILED, readerAnswers(call("makePayment", payment)));
        // Queues one approval for the next checkout; TX1, M1 and 4242 come back as transactionId,
        // merchantCode and last4CardDigits.
        SumUpAPI.approveNextCheckout(new TransactionInfo("TX1", "M1", "4242"));
        assertAnswer(PluginResult.Status.OK,
                "{\"success\":true,\"transactionId\":\"TX1\",\"merchantCode\":\"M1\",\"last4CardDigits\":\"4242\"}",
                readerAnswers(call("makePayment", payment)));
    }

    @Test
    public void makePaymentHandsTheReaderTheExactTotal() throws Exception {
        logIn();
        // The answer is not awaited, because only the intent the plugin started is inspected.
        call("makePayment", "[18.40, \"GBP\", \"Airport run\", \"ride-5521-a\"]");
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // compareTo ignores scale, so 18.4 and 18.40 both pass, but a total built as new
        // BigDecimal(18.40d), 18.39999…, would not compare equal to 0.
        assertEquals(0, new BigDecimal("18.40").compareTo((BigDecimal) started.getSerializableExtra("total")));
        assertEquals("ride-5521-a", started.getStringExtra("foreign-transaction-id"));
    }

    /** Results the SDK can give that the stand-in's screen never does. */
    @Test
    public void sdkResultCodesMapToPluginErrors() throws Exception {
        // Each pair is an SDK result code sent in the "smp-result-code" extra and the JSON error
        // the plugin must answer; 4 and 9 share INVALID_PARAMETER.
        String[][] loginCodes = {
                {"3", "{\"code\":21,\"error\":\"NO_LOCATION_ERROR\"}"},
                {"6", "{\"code\":20,\"error\":\"NETWORK_ERROR\"}"},
                {"7", "{\"code\":27,\"error\":\"PERMISSION_DENIED\"}"},
                {"8", NOT_LOGGED_IN},
                {"4", "{\"code\":25,\"error\":\"INVALID_PARAMETER\"}"},
                {"9", "{\"code\":25,\"error\":\"INVALID_PARAMETER\"}"},
                {"0", "{\"code\":18,\"error\":\"INTERNAL_ERROR\"}"}};
        for (String[] code : loginCodes) {
            // The login screen is started but never run; the test delivers the result itself with
            // only the result code extra set.
            Recorder recorder = call("login", "[\"access-token\"]");
            Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
                    new Intent().putExtra("smp-result-code", Integer.parseInt(code[0])));
            assertAnswer(PluginResult.Status.ERROR, code[1], recorder.next());
        }

        // A real login through the screen, so makePayment passes its login check and starts the
        // checkout screen.
        logIn();
        String payment = "[3, \"GBP\", \"Fare\", \"uuid-2\"]";
        Recorder alreadyLoggedIn = call("makePayment", payment);
        // Checkout result code 11 must be answered as INTERNAL_ERROR.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("smp-result-code", 11));
        assertAnswer(PluginResult.Status.ERROR, "{\"code\":18,\"error\":\"INTERNAL_ERROR\"}", alreadyLoggedIn.next());
        Recorder withoutTransaction = call("makePayment", payment);
        // Result code 1 with no transaction information must be answered as TRANSACTION_FAILED.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("smp-result-code", 1));
        assertAnswer(PluginResult.Status.ERROR, TRANSACTION_FAILED, withoutTransaction.next());
        Recorder noIntent = call("makePayment", payment);
        // A cancelled result with a null intent must still be answered, as INVALID_PARAMETER, so
        // the plugin cannot assume a result intent.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertAnswer(PluginResult.Status.ERROR, "{\"code\":25,\"error\":\"INVALID_PARAMETER\"}", noIntent.next());
    }

    private PluginResult getToken(String body) throws Exception {
        api.enqueue(new MockResponse().setBody(body));
        // Arguments: client id, client secret and refresh token.
        return call("getToken", "[\"client\", \"secret\", \"refresh\"]").next();
    }

    @Test
    public void getTokenPostsTheRefreshGrant() throws Exception {
        // The service's access_token and expires_in come back renamed as accessToken and expiry.
        assertAnswer(PluginResult.Status.OK, "{\"accessToken\":\"T\",\"expiry\":3600}",
                getToken("{\"access_token\":\"T\",\"expires_in\":3600}"));
        RecordedRequest request = api.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/token", request.getPath());
        // The token request is a form body with these four fields in this exact order.
        assertEquals("grant_type=refresh_token&client_id=client&client_secret=secret&refresh_token=refresh",
                request.getBody().readUtf8());
    }

    @Test
    public void getTokenErrors() throws Exception {
        // An empty access_token with error_code and error_message fields is answered with
        // errorCode and reason.
        assertAnswer(PluginResult.Status.ERROR, "{\"errorCode\":\"E42\",\"reason\":\"expired\"}",
                getToken("{\"access_token\":\"\",\"expires_in\":0,\"error_code\":\"E42\",\"error_message\":\"expired\"}"));
        // An empty token without error fields gives the errorCode NO_ERRORS_IN_JSON.
        assertAnswer(PluginResult.Status.ERROR, "{\"errorCode\":\"NO_ERRORS_IN_JSON\"}",
                getToken("{\"access_token\":\"\",\"expires_in\":0}"));
        // A body with no access_token key at all is a different case from an empty one and answers
        // INVALID_TOKEN.
        assertAnswer(PluginResult.Status.ERROR, "{\"code\":26,\"error\":\"INVALID_TOKEN\"}",
                getToken("{\"expires_in\":3600}"));

        // A server started and then shut down leaves a URL with nothing listening, so the request
        // fails to connect and is answered as NETWORK_ERROR.
        MockWebServer gone = new MockWebServer();
        gone.start();
        pointApiAt(gone.url("/").toString());
        gone.shutdown();
        assertAnswer(PluginResult.Status.ERROR, "{\"code\":20,\"error\":\"NETWORK_ERROR\"}",
                call("getToken", "[\"client\", \"secret\", \"refresh\"]").next());
    }

    private PluginResult transaction(String body) throws Exception {
        api.enqueue(new MockResponse().setBody(body));
        // Arguments: the foreign transaction id to look up and the bearer token.
        return call("getTransactionHistory", "[\"uuid-1\", \"TOKEN\"]").next();
    }

    @Test
    public void getTransactionHistoryReadsTheTransaction() throws Exception {
        // The last four card digits are padded with twelve x characters to a 16-character card
        // string.
        assertAnswer(PluginResult.Status.OK, "{\"status\":\"SUCCESSFUL\",\"transactionCode\":\"TX1\","
                        + "\"merchantCode\":\"M1\",\"card\":\"xxxxxxxxxxxx4242\",\"amount\":12.5}",
                transaction("{\"simple_status\":\"SUCCESSFUL\",\"transaction_code\":\"TX1\",\"merchant_code\":\"M1\","
                        + "\"card\":{\"last_4_digits\":\"4242\"},\"amount\":12.5}"));
        RecordedRequest request = api.takeRequest();
        // The foreign id travels as a query parameter, and the token as a Bearer Authorization
        // header.
        assertEquals("/v0.1/me/transactions?foreign_transaction_id=uuid-1", request.getPath());
        assertEquals("Bearer TOKEN", request.getHeader("Authorization"));
    }

    @Test
    public void transactionFieldsRequiredAndOptional() throws Exception {
        // Without a card object the answer has no card key, and an amount sent as the string "7"
        // comes back as the number 7.
        assertAnswer(PluginResult.Status.OK,
                "{\"status\":\"PENDING\",\"transactionCode\":\"TX2\",\"merchantCode\":\"M1\",\"amount\":7}",
                transaction("{\"simple_status\":\"PENDING\",\"transaction_code\":\"TX2\",\"merchant_code\":\"M1\",\"amount\":\"7\"}"));
        // Each pass renames one of the four required keys to "other", so that key is missing and
        // the lookup must fail with TRANSACTION_FAILED.
        for (String missing : new String[] {"simple_status", "transaction_code", "merchant_code", "amount"}) {
            String body = "{\"simple_status\":\"S\",\"transaction_code\":\"T\",\"merchant_code\":\"M\",\"amount\":1}"
                    .replace("\"" + missing + "\"", "\"other\"");
            assertAnswer(PluginResult.Status.ERROR, TRANSACTION_FAILED, transaction(body));
        }
    }

    private PluginResult receipt(String body) throws Exception {
        api.enqueue(new MockResponse().setBody(body));
        return call("getReceiptDetails", "[\"TX1\", \"M1\", \"TOKEN\"]").next();
    }

    @Test
    public void getReceiptDetailsReadsTheReceipt() throws Exception {
        // Month 3 and year 2027 join as "3/2027"; the expected text has "3\/2027" because the JSON
        // writer escapes the slash.
        assertAnswer(PluginResult.Status.OK, "{\"deviceId\":\"DEV1\",\"authCode\":\"A1\","
                        + "\"cardNumber\":\"xxxxxxxxxxxx4242\",\"expiry\":\"3\\/2027\"}",
                receipt("{\"transaction_data\":{\"card\":{\"expiry_month\":3,\"expiry_year\":2027,\"last_4_digits\":\"4242\"},"
                        + "\"card_reader\":{\"code\":\"DEV1\"}},\"acquirer_data\":{\"authorization_code\":\"A1\"}}"));
        RecordedRequest request = api.takeRequest();
        // The receipt path carries the transaction code, and the merchant code goes in the mid
        // query parameter.
        assertEquals("/v1.0/receipts/TX1?mid=M1", request.getPath());
        assertEquals("Bearer TOKEN", request.getHeader("Authorization"));
    }

    @Test
    public void receiptFieldsRequiredAndOptional() throws Exception {
        // Missing reader code and auth code fall back to "0000000000" and "0000"; an expiry with
        // only a month gives "", and no digits gives an empty cardNumber.
        assertAnswer(PluginResult.Status.OK, "{\"deviceId\":\"0000000000\",\"authCode\":\"0000\",\"cardNumber\":\"\",\"expiry\":\"\"}",
                receipt("{\"transaction_data\":{\"card\":{\"expiry_month\":3},\"card_reader\":{}},\"acquirer_data\":{}}"));
        // Each of the objects card, card_reader and acquirer_data is required; dropping any one of
        // them fails with TRANSACTION_FAILED.
        assertAnswer(PluginResult.Status.ERROR, TRANSACTION_FAILED,
                receipt("{\"transaction_data\":{\"card\":{}},\"acquirer_data\":{}}"));
        assertAnswer(PluginResult.Status.ERROR, TRANSACTION_FAILED,
                receipt("{\"transaction_data\":{\"card_reader\":{}},\"acquirer_data\":{}}"));
        assertAnswer(PluginResult.Status.ERROR, TRANSACTION_FAILED,
                receipt("{\"transaction_data\":{\"card\":{},\"card_reader\":{}}}"));
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        // An unknown action makes execute return false, and no answer is sent.
        assertFalse(terminal.execute("refund", new JSONArray("[]"), new Recorder()));
    }
}
