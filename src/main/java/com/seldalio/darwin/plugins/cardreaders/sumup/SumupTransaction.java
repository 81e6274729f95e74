/*
 * Carries one transaction from the history endpoint: status, transaction code, merchant code,
 * masked card and amount. SumupTransactionDeserializer creates it, and the registered serializer
 * defines its JSON form.
 */
package com.seldalio.darwin.plugins.cardreaders.sumup;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class SumupTransaction {
    private String status;
    private String transactionCode;
    private String merchantCode;
    private String card;
    private Double amount;

    public SumupTransaction(String status, String transactionCode, String merchantCode, String card, Double amount) {
        this.status = status;
        this.transactionCode = transactionCode;
        this.merchantCode = merchantCode;
        this.card = card;
        this.amount = amount;
    }

    public String getStatus() {
        return this.status;
    }

    public String getTransactionCode() {
        return this.transactionCode;
    }

    public String getMerchantCode() {
        return this.merchantCode;
    }

    public String getCard() {
        return this.card;
    }
    public Double getAmount() {
        return this.amount;
    }

    /**
     * Uses whichever Gson it is given, so the keys are camelCase only when that Gson has the
     * serializer registered. A JSONException is printed, and null is returned.
     */
    public JSONObject toJSON(Gson gson) {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(gson.toJson(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }
}
