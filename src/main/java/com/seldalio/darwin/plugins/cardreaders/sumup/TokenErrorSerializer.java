/*
 * Writes a TokenError as a JSON object with only errorCode and reason, leaving out Throwable's own
 * fields such as the stack trace. A null reason is omitted from the text.
 */
package com.seldalio.darwin.plugins.cardreaders.sumup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class TokenErrorSerializer implements JsonSerializer<TokenError> {

    @Override
    public JsonElement serialize(TokenError src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        result.addProperty("errorCode", src.getErrorCode());
        result.addProperty("reason", src.getReason());
        return result;
    }
}
