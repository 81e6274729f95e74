package com.seldalio.darwin.plugins.cardreaders.sumup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Gson serializer that writes a SumupReceipt as flat camelCase properties, unlike the nested
 * snake_case layout SumupReceiptDeserializer reads, so that deserializer cannot read this output
 * back.
 */
class SumupReceiptSerializer implements JsonSerializer<SumupReceipt> {
  @Override
  public JsonElement serialize(SumupReceipt src, Type typeOfSrc, JsonSerializationContext context) {
      JsonObject result = new JsonObject();
      result.addProperty("deviceId", src.getDeviceId());
      result.addProperty("authCode", src.getAuthCode());
      result.addProperty("cardNumber", src.getCardNumber());
      result.addProperty("expiry", src.getExpiry());

      return result;
  }
}
