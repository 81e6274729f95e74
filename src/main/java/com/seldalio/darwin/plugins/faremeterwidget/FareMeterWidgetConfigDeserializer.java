/*
 * Builds a FareMeterWidgetConfig from a JSON object only when all nine expected keys are present,
 * and otherwise returns null so the plugin's open rejects the call. Every value is read with
 * getAsString, so the two boolean settings may arrive either as JSON booleans or as strings.
 */
package com.seldalio.darwin.plugins.faremeterwidget;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

class FareMeterWidgetConfigDeserializer implements JsonDeserializer<FareMeterWidgetConfig> {
    @Override
    public FareMeterWidgetConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		if (json == null) {
			return null;
		}

		// getAsJsonObject throws IllegalStateException for arrays or primitives rather than
		// returning null.
		JsonObject jsonObject = json.getAsJsonObject();
		if (jsonObject == null) {
			return null;
		}

        JsonElement countryCode = jsonObject.get("countryCode");
        JsonElement distanceLabel = jsonObject.get("distanceLabel");
        JsonElement waitingTimeLabel = jsonObject.get("waitingTimeLabel");
        JsonElement waitingModeLabel = jsonObject.get("waitingModeLabel");
        JsonElement frozenModeLabel = jsonObject.get("frozenModeLabel");
        JsonElement distanceUnitKm = jsonObject.get("distanceUnitKm");
        JsonElement distanceUnitMiles = jsonObject.get("distanceUnitMiles");
        JsonElement useDarkModeStyle = jsonObject.get("useDarkModeStyle");
        JsonElement canUseMeteredBreakdown = jsonObject.get("canUseMeteredBreakdown");

		// A key present with a JSON null passes this check, since get returns JsonNull, and
		// getAsString then throws UnsupportedOperationException.
		if (countryCode == null || distanceLabel == null || waitingTimeLabel == null || waitingModeLabel == null || frozenModeLabel == null || distanceUnitKm == null || distanceUnitMiles == null || useDarkModeStyle == null || canUseMeteredBreakdown == null) {
			return null;
		}

		return new FareMeterWidgetConfig(
            countryCode.getAsString(),
            distanceLabel.getAsString(),
            waitingTimeLabel.getAsString(),
            waitingModeLabel.getAsString(),
            frozenModeLabel.getAsString(),
            distanceUnitKm.getAsString(),
            distanceUnitMiles.getAsString(),
            useDarkModeStyle.getAsString(),
            canUseMeteredBreakdown.getAsString());
    }
}
