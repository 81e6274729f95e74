/*
 * Builds a TokenError from the token endpoint's error_code and error_message fields, and never
 * returns null. An absent body or object gives code NO_JSON_BODY, and a body lacking either field
 * gives NO_ERRORS_IN_JSON, in both cases without a reason.
 */
package com.seldalio.darwin.plugins.cardreaders.sumup;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

class TokenErrorDeserializer implements JsonDeserializer<TokenError> {

    @Override
    public TokenError deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        if (json == null) {
            return new TokenError("NO_JSON_BODY", null);
        }

        JsonObject jsonObject = json.getAsJsonObject();

        if (jsonObject == null) {
            return new TokenError("NO_JSON_BODY", null);
        }

        JsonElement reasonElement = jsonObject.get("error_message");
        JsonElement errorCodeElement = jsonObject.get("error_code");

        // Both fields are required, so a body that has only error_code is still reported as
        // NO_ERRORS_IN_JSON.
        if (reasonElement == null || errorCodeElement == null) {
            return new TokenError("NO_ERRORS_IN_JSON", null);
        }

        String reason = reasonElement.getAsString();
        String errorCode = errorCodeElement.getAsString();
        return new TokenError(errorCode, reason);
    }
}
