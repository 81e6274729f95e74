/*
 * Holds an access token and its expiry as parsed from the token endpoint, and turns itself into
 * the JSON object sent back to JavaScript.
 */
package com.seldalio.darwin.plugins.cardreaders.sumup;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class SumupToken {
    private String accessToken;
    private int expiry;

    public SumupToken(String accessToken, String expiry) {
        this.accessToken = accessToken;
        // The expiry arrives as text, and Integer.parseInt throws NumberFormatException on a
        // non-integer such as 3600.5.
        this.expiry = Integer.parseInt(expiry);
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public int getExpiry() {
        return this.expiry;
    }

    public boolean isValid() {
        return this.accessToken != null && !this.accessToken.isEmpty();
    }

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
