/*
 * Holds the display settings that the plugin's open copies into its fields: country code, labels,
 * distance unit names and two boolean switches. The custom deserializer builds it and passes the
 * booleans as strings for the constructor to parse, and callers read it through plain getters.
 * isValid offers a completeness check and toJSON a conversion back to a JSON object.
 */
package com.seldalio.darwin.plugins.faremeterwidget;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class FareMeterWidgetConfig {
    private String countryCode;
    private String distanceLabel;
    private String waitingTimeLabel;
    private String waitingModeLabel;
    private String frozenModeLabel;
    private String distanceUnitKm;
    private String distanceUnitMiles;
    private boolean useDarkModeStyle;
    private boolean canUseMeteredBreakdown;

    /**
     * Both flags go through Boolean.parseBoolean, so only "true" in any letter case gives true,
     * while null, "1" or "yes" give false.
     */
    public FareMeterWidgetConfig(String countryCode, String distanceLabel, String waitingTimeLabel, String waitingModeLabel, String frozenModeLabel, String distanceUnitKm, String distanceUnitMiles, String useDarkModeStyle, String canUseMeteredBreakdown) {
        this.countryCode = countryCode;
        this.distanceLabel = distanceLabel;
        this.waitingTimeLabel = waitingTimeLabel;
        this.waitingModeLabel = waitingModeLabel;
        this.frozenModeLabel = frozenModeLabel;
        this.distanceUnitKm = distanceUnitKm;
        this.distanceUnitMiles = distanceUnitMiles;
        this.useDarkModeStyle = Boolean.parseBoolean(useDarkModeStyle);  
        this.canUseMeteredBreakdown = Boolean.parseBoolean(canUseMeteredBreakdown);      
    }

    public String getCountryCode() {
        return this.countryCode;
    } 
    
    public String getDistanceLabel() {
        return this.distanceLabel;
    }      

    public String getWaitingTimeLabel() {
        return this.waitingTimeLabel;
    }      
   
    public String getWaitingModeLabel() {
        return this.waitingModeLabel;
    }  

    public String getFrozenModeLabel() {
        return this.frozenModeLabel;
    }  

    public String getDistanceUnitKm() {
        return this.distanceUnitKm;
    }     

    public String getDistanceUnitMiles() {
        return this.distanceUnitMiles;
    } 
    
    public boolean getUseDarkModeStyle() {
        return this.useDarkModeStyle;
    }    
    
    public boolean getCanUseMeteredBreakdown() {
        return this.canUseMeteredBreakdown;
    }    

    /**
     * Requires all seven string fields to be non-null and non-empty; the two booleans are not
     * checked since a primitive always holds a value.
     */
    public boolean isValid() {
        if (this.countryCode != null && !this.countryCode.isEmpty()) {
            if (this.distanceLabel != null && !this.distanceLabel.isEmpty()) {
                if (this.waitingTimeLabel != null && !this.waitingTimeLabel.isEmpty()) {
                    if (this.waitingModeLabel != null && !this.waitingModeLabel.isEmpty()) {
                        if (this.distanceUnitKm != null && !this.distanceUnitKm.isEmpty()) {
                            if (this.distanceUnitMiles != null && !this.distanceUnitMiles.isEmpty()) {
                                if (this.frozenModeLabel != null && !this.frozenModeLabel.isEmpty()) {
                                    return true;
                                }
                            }                
                        }
                    }
                }
            }
        }

        return false;
    }

	/**
	 * Serializes through the given Gson and parses the result into an org.json object; on a
	 * JSONException it prints the stack trace and returns null.
	 */
	public JSONObject toJSON(Gson gson) { 
		try {
			return new JSONObject(gson.toJson(this));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}    
}
