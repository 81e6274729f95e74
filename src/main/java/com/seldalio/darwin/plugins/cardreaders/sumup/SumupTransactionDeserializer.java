/*
 * Maps a JSON object from the transaction history reply to a SumupTransaction. simple_status,
 * transaction_code, merchant_code and amount are required, and null is returned when any of them
 * is missing. The card object is optional, and when it has last_4_digits the card is stored
 * masked.
 */
package com.seldalio.darwin.plugins.cardreaders.sumup;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

class SumupTransactionDeserializer implements JsonDeserializer<SumupTransaction> {

    @Override
    public SumupTransaction deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        if (json == null) {
            return null;
        }

        JsonObject jsonObject = json.getAsJsonObject();

        if (jsonObject == null) {
            return null;
        }

        JsonElement simpleStatusElement = jsonObject.get("simple_status");
        JsonElement transactionCodeElement = jsonObject.get("transaction_code");
        JsonElement merchantCodeElement = jsonObject.get("merchant_code");
        JsonElement amountElement = jsonObject.get("amount");
        JsonElement cardElement = jsonObject.get("card");
        // When present, card has to be a JSON object, because getAsJsonObject throws otherwise. A
        // card without last_4_digits leaves the card null instead of failing.
        JsonObject cardObject = cardElement != null ? cardElement.getAsJsonObject() : null;
        JsonElement lastDigitsElement = cardObject != null ? cardObject.get("last_4_digits") : null;

        if (simpleStatusElement == null ||
            transactionCodeElement == null ||
            merchantCodeElement == null ||
            amountElement == null) {
            return null;
        }

        String status = simpleStatusElement.getAsString();
        String transactionCode = transactionCodeElement.getAsString();
        String merchantCode = merchantCodeElement.getAsString();
        // Twelve mask characters are prefixed, so last digits 4242 become xxxxxxxxxxxx4242, which
        // is sixteen characters.
        String card = lastDigitsElement != null ? "xxxxxxxxxxxx" + lastDigitsElement.getAsString() : null;
        Double amount = amountElement.getAsDouble();

        return new SumupTransaction(status, transactionCode, merchantCode, card, amount);
    }
}
