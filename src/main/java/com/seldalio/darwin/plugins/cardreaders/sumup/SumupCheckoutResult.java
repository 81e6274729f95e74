package com.seldalio.darwin.plugins.cardreaders.sumup;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a checkout outcome (success flag, transaction id, merchant code and last four card
 * digits), set only in the constructor, and turns it into an org.json object through a supplied
 * Gson.
 */
public class SumupCheckoutResult {
    private boolean success;
    private String transactionId;
    private String merchantCode;
    private String last4CardDigits;

    public SumupCheckoutResult(boolean success, String transactionId, String merchantCode, String last4CardDigits) {
        this.success = success;
        this.transactionId = transactionId;
        this.merchantCode = merchantCode;
        this.last4CardDigits = last4CardDigits;
    }

    public boolean getSuccess() {
        return this.success;
    }

    public String getTransactionId() {
        return this.transactionId;
    }

    public String getMerchantCode() {
        return this.merchantCode;
    }

    public String getLast4CardDigits() {
        return this.last4CardDigits;
    }

    /**
     * Serializes with the passed Gson, so the key names depend on the adapters registered on it,
     * then parses that string; a parse failure prints the stack trace and returns null.
     */
    public JSONObject toJSON(Gson gson) {
        try {
            return new JSONObject(gson.toJson(this));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
