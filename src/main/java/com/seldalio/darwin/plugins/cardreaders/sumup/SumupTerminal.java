/*
 * Bridges JavaScript calls from a Cordova web view to a card-reader SDK and to the payment
 * service's REST API. execute sends each action name to a handler. Login and payment open SDK
 * activities, and their results come back through a per-call activity-result delegate. Token,
 * history and receipt lookups send asynchronous OkHttp requests and parse the replies with the
 * Gson built in initialize. Every outcome becomes a PluginResult through getPluginResult.
 * setupWithAPIKey has to run before login, because loginToSdk reads the stored affiliate key.
 */
package com.seldalio.darwin.plugins.cardreaders.sumup;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fenvevo.checkout.core.models.TransactionInfo;
import com.fenvevo.merchant.reader.api.SumUpAPI;
import com.fenvevo.merchant.reader.api.SumUpLogin;
import com.fenvevo.merchant.reader.api.SumUpPayment;
import com.fenvevo.reader.sdk.api.SumUpState;

import java.io.IOException;
import java.math.BigDecimal;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SumupTerminal extends CordovaPlugin {
    /**
     * Request codes passed to the SDK activities; onActivityResult compares against them to tell a
     * login result from a payment result.
     */
    private static final int REQUEST_CODE_LOGIN = 1;
    private static final int REQUEST_CODE_PAYMENT = 2;

    /**
     * Cordova preference naming the payment service's REST API base URL, and its default.
     */
    private static final String API_BASE_URL_PREFERENCE = "SumupApiBaseUrl";
    private static final String DEFAULT_API_BASE_URL = "https://api.fenvevo.com";

    /**
     * Shared by all handlers and result builders; it holds the custom adapters, so it is null
     * until initialize has run.
     */
    private Gson gson;
    /**
     * Set only by the setupWithAPIKey action and read by loginToSdk; it is still null if login
     * arrives first.
     */
    private String affiliateKey;
    
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // The SDK state is initialised on the UI thread with the application context rather than
        // the activity.
        cordova.getActivity().runOnUiThread(
        () -> SumUpState.init(cordova.getContext().getApplicationContext())
        );
        // Registers the hand-written adapters. For a type listed twice, one registration supplies
        // the serializer and the other the deserializer, and Gson combines them.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(SumupToken.class, new SumupTokenDeserializer());
        gsonBuilder.registerTypeAdapter(SumupToken.class, new SumupTokenSerializer());
        gsonBuilder.registerTypeAdapter(TokenError.class, new TokenErrorDeserializer());
        gsonBuilder.registerTypeAdapter(TokenError.class, new TokenErrorSerializer());
        gsonBuilder.registerTypeAdapter(SumupCheckoutResult.class, new SumupCheckoutResultSerializer());
        gsonBuilder.registerTypeAdapter(SumupTransaction.class, new SumupTransactionSerializer());
        gsonBuilder.registerTypeAdapter(SumupTransaction.class, new SumupTransactionDeserializer());
        gsonBuilder.registerTypeAdapter(SumupReceipt.class, new SumupReceiptSerializer());
        gsonBuilder.registerTypeAdapter(SumupReceipt.class, new SumupReceiptDeserializer());
        gsonBuilder.registerTypeAdapter(SumupTerminalError.class, new SumupErrorSerializer());
        gson = gsonBuilder.create();
    }

    @Override
    public boolean execute(String action, final JSONArray data, final CallbackContext callbackContext) throws JSONException {
        // Returning true tells Cordova the action was recognised, and each branch answers through
        // callbackContext; an unknown action name falls through to false.
        if (action.equals("setupWithAPIKey")) {
            // The key is stored without any check; its first use is when loginToSdk builds the
            // login request.
            affiliateKey = data.getString(0);
            callbackContext.success();
            return true;

        } else if (action.equals("getToken")) {
            return getToken(data, callbackContext);

        } else if (action.equals("isLoggedIn")) {
            // Answers synchronously with a bare boolean rather than a JSON object.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, SumUpAPI.isLoggedIn()));
            return true;

        } else if (action.equals("login")) {
            return loginToSdk(data, callbackContext);

        } else if (action.equals("logout")) {
            return logoutSdk(callbackContext);

        } else if (action.equals("prepareTerminal")) {
            return prepareTerminal(callbackContext);

        } else if (action.equals("makePayment")) {
            return makePayment(data, callbackContext);
        } else if (action.equals("getTransactionHistory")) {
            return getTransactionHistory(data, callbackContext);

        } else if (action.equals("getReceiptDetails")) {
            return getReceiptDetails(data, callbackContext);

        }
        return false;
    }

    /**
     * data holds client id, client secret and refresh token, in that order. The reply is handled
     * on an OkHttp worker thread, after this method has already returned true.
     */
    private boolean getToken(final JSONArray data, final CallbackContext callbackContext) throws JSONException {
        sendAccessTokenApiRequest(data.getString(0), data.getString(1), data.getString(2),
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        callbackContext.sendPluginResult(getPluginErrorResult(SumupTerminalError.NETWORK_ERROR));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String responseBody = response.body().string();
                        // SumupTokenDeserializer returns null when access_token or expires_in is
                        // missing, so a body with only error fields ends in the last branch as
                        // INVALID_TOKEN. The body is re-read as a TokenError only when
                        // access_token is present but empty.
                        SumupToken token = gson.fromJson(responseBody, SumupToken.class);
                        if (token != null && token.isValid()) {
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, token.toJSON(gson)));
                        } else if (token != null && !token.isValid()) {
                            TokenError error = gson.fromJson(responseBody, TokenError.class);
                            callbackContext.sendPluginResult(getPluginErrorResult(error));
                        } else {
                            callbackContext.sendPluginResult(getPluginErrorResult(SumupTerminalError.INVALID_TOKEN));
                        }
                    }
                });
        return true;
    }

    /**
     * Needs an SDK login. prepareForCheckout runs on the UI thread, and success is sent only after
     * it returns.
     */
    private boolean prepareTerminal(final CallbackContext callbackContext) {
        if (SumUpAPI.isLoggedIn()) {
            cordova.getActivity().runOnUiThread(
                    () -> {
                        SumUpAPI.prepareForCheckout();
                        callbackContext.success();
                    });
        } else {
            callbackContext.sendPluginResult(getPluginErrorResult(SumupTerminalError.NOT_LOGGED_IN));
        }
        return true;
    }

    /**
     * data[0] is the access token. The delegate is registered as Cordova's activity-result
     * callback before the login activity opens, so that the result reaches the delegate holding
     * this call's callbackContext.
     */
    private boolean loginToSdk(final JSONArray data, final CallbackContext callbackContext) throws JSONException {
        String accessToken = data.getString(0);
        final SumUpLogin sumUpLogin = SumUpLogin.builder(affiliateKey)
                .accessToken(accessToken)
                .build();
        CordovaPlugin responseActivityDelegate = new SumupResponseActivityDelegate(callbackContext);
        cordova.setActivityResultCallback(responseActivityDelegate);
        cordova.getActivity().runOnUiThread(
                () -> SumUpAPI.openLoginActivity(cordova.getActivity(), sumUpLogin, REQUEST_CODE_LOGIN));
        return true;
    }

    /**
     * Logs out synchronously and reports success without checking any outcome.
     */
    private boolean logoutSdk(final CallbackContext callbackContext) {
        SumUpAPI.logout();
        callbackContext.success();
        return true;
    }

    private boolean makePayment(final JSONArray data, final CallbackContext callbackContext) throws JSONException {
        // The amount arrives as a double. BigDecimal.valueOf goes through its shortest decimal
        // string, so 12.5 becomes exactly 12.5 and not a long binary expansion.
        BigDecimal total = BigDecimal.valueOf(data.getDouble(0));
        String currency = data.getString(1);
        String title = data.getString(2);
        // The foreign transaction id is later the key for getTransactionHistory, which looks the
        // payment up by this same value.
        String uuidTransactionId = data.getString(3);
        if (SumUpAPI.isLoggedIn()) {
            SumUpPayment.Builder builder = SumUpPayment.builder()
                    .total(total)
                    .currency(SumUpPayment.Currency.valueOf(currency))
                    .title(title)
                    .foreignTransactionId(uuidTransactionId);
            SumUpPayment payment = builder.build();
            // Same pattern as login: a fresh delegate bound to this call's callbackContext
            // receives the checkout activity's result, tagged with REQUEST_CODE_PAYMENT.
            CordovaPlugin responseActivityDelegate = new SumupResponseActivityDelegate(callbackContext);
            cordova.setActivityResultCallback(responseActivityDelegate);
            cordova.getActivity().runOnUiThread(
                    () -> SumUpAPI.checkout(cordova.getActivity(), payment, REQUEST_CODE_PAYMENT));
        } else {
        callbackContext.sendPluginResult(getPluginErrorResult(SumupTerminalError.NOT_LOGGED_IN));
        }
        return true;
    }

    /**
     * data holds the foreign transaction id given at checkout and a bearer token, and the reply is
     * parsed into one SumupTransaction.
     */
    private boolean getTransactionHistory(final JSONArray data, final CallbackContext callbackContext) throws JSONException {
        sendTransactionHistoryApiRequest(data.getString(0), data.getString(1),
            new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callbackContext.sendPluginResult(getPluginErrorResult(SumupTerminalError.NETWORK_ERROR));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseBody = response.body().string();
                    // onResponse runs for any HTTP status, so the body alone decides the outcome.
                    // Missing status, code, merchant or amount fields give null, which is reported
                    // as TRANSACTION_FAILED.
                    SumupTransaction transaction = gson.fromJson(responseBody, SumupTransaction.class);
                    if (transaction != null) {
                        callbackContext.sendPluginResult(getPluginSuccessResult(transaction));
                    } else {
                        callbackContext.sendPluginResult(getPluginErrorResult(SumupTerminalError.TRANSACTION_FAILED));
                    }
                }
        });
        return true;
    }

    /**
     * data holds the transaction id, merchant id and bearer token, in the order
     * sendReceiptsInfoApiRequest takes them.
     */
    private boolean getReceiptDetails(final JSONArray data, final CallbackContext callbackContext) throws JSONException {
        sendReceiptsInfoApiRequest(data.getString(0), data.getString(1), data.getString(2),
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        callbackContext.sendPluginResult(getPluginErrorResult(SumupTerminalError.NETWORK_ERROR));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String responseBody = response.body().string();
                        // As with history, the HTTP status is not consulted, and a null parse
                        // becomes TRANSACTION_FAILED.
                        SumupReceipt receipt = gson.fromJson(responseBody, SumupReceipt.class);
                        if (receipt != null) {
                            callbackContext.sendPluginResult(getPluginSuccessResult(receipt));
                        } else {
                            callbackContext.sendPluginResult(getPluginErrorResult(SumupTerminalError.TRANSACTION_FAILED));
                        }
                    }
                });
                return true;
    }

    /**
     * Receives the result of one SDK activity and answers the callbackContext it was built with.
     * As an inner class it reuses the outer plugin's request codes and result builders.
     */
    private class SumupResponseActivityDelegate extends CordovaPlugin {
        private CallbackContext callbackContext;

        public SumupResponseActivityDelegate(CallbackContext callbackContext) {
            this.callbackContext = callbackContext;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            // A result that arrives without an intent is reported as INVALID_PARAMETER.
            if (intent == null) {
                callbackContext.sendPluginResult(getPluginErrorResult(SumupTerminalError.INVALID_PARAMETER));
            } else {
                Bundle extras = intent.getExtras();
                // getInt yields 0 when the key is absent, and 0 has no mapping in
                // getErrorReaderStatus, so such a result becomes INTERNAL_ERROR.
                Integer responseCode = extras.getInt(
                        "smp-result-code");
                if (requestCode == REQUEST_CODE_LOGIN) {
                    switch (responseCode) {
                        // Codes 1 and 11 both count as a successful login. Any other code goes
                        // through getErrorReaderStatus; for example 8 becomes NOT_LOGGED_IN.
                        case 1:
                        case 11:
                            callbackContext.success();
                            break;

                        default:
                            callbackContext.sendPluginResult(getPluginErrorResult(responseCode));
                            break;
                    }
                } else if (requestCode == REQUEST_CODE_PAYMENT) {
                    switch (responseCode) {
                        case 1:
                            // Code 1 is a successful checkout only when the parcelable transaction
                            // info is present. The card is reduced to its last four digits, or
                            // null when the info carries no card.
                            TransactionInfo transactionInfo = extras.getParcelable("tx-info");
                            if (transactionInfo != null) {
                                String transactionCode = transactionInfo.getTransactionCode();
                                String merchantCode = transactionInfo.getMerchantCode();
                                String card = transactionInfo.getCard() == null ? null : transactionInfo.getCard().getLast4Digits();
                                SumupCheckoutResult result = new SumupCheckoutResult(true, transactionCode, merchantCode, card);
                                callbackContext.sendPluginResult(getPluginSuccessResult(result));
                            } else {
                                callbackContext.sendPluginResult(getPluginErrorResult(SumupTerminalError.TRANSACTION_FAILED));
                            }
                            break;

                        default:
                            callbackContext.sendPluginResult(getPluginErrorResult(responseCode));
                            break;
                    }
                }
            }
        }
    }   

    /**
     * Translates a raw SDK result code into the plugin's error enum: 4 and 9 both become
     * INVALID_PARAMETER, and 3 becomes NO_LOCATION_ERROR. The enum's own numeric values are
     * unrelated to these input codes.
     */
    private SumupTerminalError getErrorReaderStatus(Integer rawStatus) {
        // Codes without a mapping fall back to INTERNAL_ERROR
        SumupTerminalError status = SumupTerminalError.INTERNAL_ERROR;
        switch(rawStatus) {
            case 2:
                status =  SumupTerminalError.TRANSACTION_FAILED;
                break;
            case 3:
                status = SumupTerminalError.NO_LOCATION_ERROR;
                break;
            case 6:
                status =  SumupTerminalError.NETWORK_ERROR;
                break;
            case 5:
                status =  SumupTerminalError.INVALID_TOKEN;
                break;
            case 7:
                status =  SumupTerminalError.PERMISSION_DENIED;
                break;
            case 8:
                status =  SumupTerminalError.NOT_LOGGED_IN;
                break;
            case 4: case 9:
                status =  SumupTerminalError.INVALID_PARAMETER;
                break;
            case 10:
                status =  SumupTerminalError.INVALID_API_KEY;
                break;
        }
        return status;
    }

    /**
     * Serialises the payload with the configured Gson and wraps it with status ERROR or OK. If the
     * JSON text is not an object, for example a bare string or null, the JSONObject constructor
     * throws and the caller gets JSON_EXCEPTION instead.
     */
    private <T> PluginResult getPluginResult(T data, boolean error) {
        PluginResult.Status status = error ? PluginResult.Status.ERROR : PluginResult.Status.OK;
        JSONObject jsonData = null;
        try {
            jsonData = new JSONObject(gson.toJson(data));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonData != null ? new PluginResult(status, jsonData) : new PluginResult(PluginResult.Status.JSON_EXCEPTION);
    }

    /**
     * Chosen for objects such as enum constants and TokenError. An Integer argument picks the more
     * specific raw-status overload below instead.
     */
    private <T> PluginResult getPluginErrorResult(T data) {
        return getPluginResult(data, true);
    }

    private PluginResult getPluginErrorResult(Integer rawStatus){
        return getPluginResult(getErrorReaderStatus(rawStatus), true);
    }

    private <T> PluginResult getPluginSuccessResult(T data) {
        return getPluginResult(data, false);
    }

    /**
     * Read from the Cordova preferences on every request, so all three endpoints share one base.
     */
    private String apiBaseUrl() {
        return preferences.getString(API_BASE_URL_PREFERENCE, DEFAULT_API_BASE_URL);
    }

    /**
     * Posts a form-encoded refresh_token grant to /token, using a new OkHttpClient per call.
     */
    private void sendAccessTokenApiRequest(String clientId, String clientSecret, String refreshToken, Callback callback) {
        OkHttpClient client = new OkHttpClient();
        FormBody requestBody = new FormBody.Builder()
            .add("grant_type", "refresh_token")
            .add("client_id", clientId)
            .add("client_secret", clientSecret)
            .add("refresh_token", refreshToken)
            .build();
        Request request = new Request.Builder()
                .url(apiBaseUrl() + "/token")
                .post(requestBody)
                .build();
        client.newCall(request).enqueue(callback);
    }

    private void sendTransactionHistoryApiRequest(String uuidTransactionId, String token, Callback callback) {
        OkHttpClient client = new OkHttpClient();
        String url = String.format("%s/v0.1/me/transactions?foreign_transaction_id=%s", apiBaseUrl(), uuidTransactionId);
        // Both lookups are GET requests, the Request.Builder default, with the token sent as a
        // Bearer Authorization header.
        String authorization = String.format("Bearer %s", token);
        Request request = new Request.Builder()
                .header("Authorization", authorization)
                .url(url)
                .build();
        client.newCall(request).enqueue(callback);
    }

    private void sendReceiptsInfoApiRequest(String uuidTransactionId, String merchantId, String token, Callback callback) {
        OkHttpClient client = new OkHttpClient();
        // The transaction id forms the path segment, and the merchant id is sent as the mid query
        // parameter.
        String url = String.format("%s/v1.0/receipts/%s?mid=%s", apiBaseUrl(), uuidTransactionId, merchantId);
        String authorization = String.format("Bearer %s", token);
        Request request = new Request.Builder()
                .header("Authorization", authorization)
                .url(url)
                .build();
        client.newCall(request).enqueue(callback);
    }
}
