/*
 * Describes a failed token request with the error code and reason from the endpoint's reply. It
 * extends Error, but getToken passes it as a value to the plugin's error result and does not throw
 * it.
 */
package com.seldalio.darwin.plugins.cardreaders.sumup;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenError extends Error {
    private String errorCode;
    private String reason;

    public TokenError(String errorCode, String reason) {
        super();
        this.errorCode = errorCode;
        this.reason = reason;
    }

    @Override
    public String getMessage() {
        // The error code doubles as the message. Only without one does it fall back to Error's
        // message, which is null after the no-argument constructor.
        if (errorCode == null) {
            return super.getMessage();
        } else {
            return errorCode;
        }
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getReason() {
        return reason;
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
