/*
 * Writes a SumupToken as a JSON object with camelCase keys accessToken and expiry, keeping the
 * expiry as a number. This is the shape getToken returns to JavaScript through toJSON.
 */
package com.seldalio.darwin.plugins.cardreaders.sumup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class SumupTokenSerializer implements JsonSerializer<SumupToken> {

    @Override
    public JsonElement serialize(SumupToken src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        result.addProperty("accessToken", src.getAccessToken());
        result.addProperty("expiry", src.getExpiry());
        return result;
    }
}
