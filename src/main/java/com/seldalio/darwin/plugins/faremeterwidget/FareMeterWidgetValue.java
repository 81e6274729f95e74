/*
 * Holds one fare meter reading, made of a name, waiting seconds, distance in km, a price and two
 * mode flags. It is built from strings and turned into JSON. The constructor parses each text
 * field, and toJSON emits keys named after the fields, the same keys
 * FareMeterWidgetValueDeserializer reads back.
 */
package com.seldalio.darwin.plugins.faremeterwidget;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class FareMeterWidgetValue {

    private String fareMeterName;
    private long waitingTimeSecs;
    private double distanceKm;
    private double farePrice;
    private boolean isInWaitingMode;
    private boolean isInFrozenMode;

    /**
     * Long.parseLong and Double.parseDouble throw on null or non-numeric text; "1.5" fails for
     * waitingTimeSecs. Boolean.parseBoolean gives true only for "true" in any letter case, and
     * false for anything else, null included.
     */
    public FareMeterWidgetValue(String fareMeterName, String waitingTimeSecs, String distanceKm, String farePrice, String isInWaitingMode, String isInFrozenMode) {
        this.fareMeterName = fareMeterName;
        this.waitingTimeSecs = Long.parseLong(waitingTimeSecs);
        this.distanceKm = Double.parseDouble(distanceKm);
        this.farePrice = Double.parseDouble(farePrice);
        this.isInWaitingMode = Boolean.parseBoolean(isInWaitingMode);
        this.isInFrozenMode = Boolean.parseBoolean(isInFrozenMode);
    }

    public String getFareMeterName() {
        return this.fareMeterName;
    }

    public long getWaitingTimeSecs() {
        return this.waitingTimeSecs;
    }

    public double getDistanceKm() {
        return this.distanceKm;
    }

    public double getFarePrice() {
        return this.farePrice;
    }

    public boolean getIsInWaitingMode() {
        return this.isInWaitingMode;
    }

    public boolean getIsInFrozenMode() {
        return this.isInFrozenMode;
    }

    /**
     * Only the name is checked, since the numbers were already parsed in the constructor.
     */
    public boolean isValid() {
        return this.fareMeterName != null && !this.fareMeterName.isEmpty();
    }

    /**
     * Serializes the fields with Gson, then reparses the text into an org.json object; returns
     * null if that parse fails.
     */
    public JSONObject toJSON(Gson gson) {
        try {
            String jsonStr = gson.toJson(this);
            return new JSONObject(jsonStr);
        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
