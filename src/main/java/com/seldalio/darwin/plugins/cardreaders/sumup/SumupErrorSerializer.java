package com.seldalio.darwin.plugins.cardreaders.sumup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Gson serializer that writes getValue() under "code" and the name() of a SumupTerminalError under
 * "error" in a flat JSON object.
 */
class SumupErrorSerializer implements JsonSerializer<SumupTerminalError> {
  @Override
  public JsonElement serialize(SumupTerminalError src, Type typeOfSrc, JsonSerializationContext context) {
      JsonObject result = new JsonObject();
      result.addProperty("code", src.getValue());
      result.addProperty("error", src.name());

      return result;
  }
}
