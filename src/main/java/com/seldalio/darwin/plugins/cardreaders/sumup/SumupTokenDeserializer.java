/*
 * Builds a SumupToken from the token endpoint's JSON by reading access_token and expires_in. It
 * returns null for an absent body or when either field is missing.
 */
package com.seldalio.darwin.plugins.cardreaders.sumup;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

class SumupTokenDeserializer implements JsonDeserializer<SumupToken> {

    @Override
    public SumupToken deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        if (json == null) {
            return null;
        }

        JsonObject jsonObject = json.getAsJsonObject();

        if (jsonObject == null) {
            return null;
        }

        JsonElement accessTokenElement = jsonObject.get("access_token");
        JsonElement expiryElement = jsonObject.get("expires_in");

        // A null here makes getToken report INVALID_TOKEN, so a reply that carries only error
        // fields never reaches its TokenError branch.
        if (accessTokenElement == null || expiryElement == null) {
            return null;
        }

        String accessToken = accessTokenElement.getAsString();
        // expires_in is read as text whether the JSON holds it as a number or as a string.
        String expiry = expiryElement.getAsString();

        return new SumupToken(accessToken, expiry);
    }
}
