package com.seldalio.darwin.plugins.cardreaders.sumup;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a receipt's card number, authorization code, device id and expiry, built from all four
 * values or from a card number alone, and converted to org.json through a supplied Gson.
 */
public class SumupReceipt {
    private String cardNumber;
    private String authCode;
    private String deviceId;
    private String expiry;

    /**
     * The authCode and deviceId placeholders match the deserializer's defaults, but expiry does
     * not, because the deserializer leaves a missing expiry empty.
     */
    public SumupReceipt(String cardNumber) {
        this.cardNumber = cardNumber;
        this.authCode = "0000";
        this.deviceId = "0000000000";
        this.expiry = "00/00";
    }

    public SumupReceipt(String deviceId, String authCode, String cardNumber, String expiry) {
        this.deviceId = deviceId;
        this.authCode = authCode;
        this.cardNumber = cardNumber;
        this.expiry = expiry;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getAuthCode() {
        return this.authCode;
    }

    public String getCardNumber() {
        return this.cardNumber;
    }

    public String getExpiry() {
        return this.expiry;
    }

    /**
     * Returns null after printing the stack trace if the Gson output fails to parse.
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
