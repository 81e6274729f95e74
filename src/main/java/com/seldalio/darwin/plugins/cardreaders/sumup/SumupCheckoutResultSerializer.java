package com.seldalio.darwin.plugins.cardreaders.sumup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Gson serializer that writes a SumupCheckoutResult as a flat JSON object with four properties
 * named after its getters; null strings are added as JsonNull.
 */
class SumupCheckoutResultSerializer implements JsonSerializer<SumupCheckoutResult> {
  @Override
  public JsonElement serialize(SumupCheckoutResult src, Type typeOfSrc, JsonSerializationContext context) {
      JsonObject result = new JsonObject();
      result.addProperty("success", src.getSuccess());
      result.addProperty("transactionId", src.getTransactionId());
      result.addProperty("merchantCode", src.getMerchantCode());
      result.addProperty("last4CardDigits", src.getLast4CardDigits());

      return result;
  }
}
