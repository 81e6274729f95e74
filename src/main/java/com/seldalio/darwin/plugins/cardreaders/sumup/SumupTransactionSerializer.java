/*
 * Writes a SumupTransaction with the camelCase keys status, transactionCode, merchantCode, card
 * and amount, the form sent to JavaScript for a history lookup. A null value such as a missing
 * card becomes a JSON null entry, which Gson leaves out of the text because initialize does not
 * enable serializeNulls.
 */
package com.seldalio.darwin.plugins.cardreaders.sumup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class SumupTransactionSerializer implements JsonSerializer<SumupTransaction> {

    @Override
    public JsonElement serialize(SumupTransaction src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        result.addProperty("status", src.getStatus());
        result.addProperty("transactionCode", src.getTransactionCode());
        result.addProperty("merchantCode", src.getMerchantCode());
        result.addProperty("card", src.getCard());
        result.addProperty("amount", src.getAmount());
        return result;
    }
}
