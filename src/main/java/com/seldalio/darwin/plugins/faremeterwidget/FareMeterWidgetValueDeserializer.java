/*
 * Gson adapter that rebuilds a FareMeterWidgetValue from a JSON object with six keys, returning
 * null instead of a value when any key is absent.
 */
package com.seldalio.darwin.plugins.faremeterwidget;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

class FareMeterWidgetValueDeserializer implements JsonDeserializer<FareMeterWidgetValue> {

    @Override
    public FareMeterWidgetValue deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json == null) return null;

        // getAsJsonObject throws IllegalStateException for arrays and primitives instead of
        // returning null.
        JsonObject jsonObject = json.getAsJsonObject();
        if (jsonObject == null) return null;

        JsonElement fareMeterNameE = jsonObject.get("fareMeterName");
        JsonElement waitingTimeSecsE = jsonObject.get("waitingTimeSecs");
        JsonElement distanceKmE = jsonObject.get("distanceKm");
        JsonElement farePriceE = jsonObject.get("farePrice");
        JsonElement isInWaitingModeE = jsonObject.get("isInWaitingMode");
        JsonElement isInFrozenModeE = jsonObject.get("isInFrozenMode");


        // All six keys must be present; a missing one yields null instead of a partly filled
        // value.
        if (fareMeterNameE == null || waitingTimeSecsE == null || distanceKmE == null || farePriceE == null || isInWaitingModeE == null || isInFrozenModeE == null)
            return null;

        return new FareMeterWidgetValue(fareMeterNameE.getAsString(), waitingTimeSecsE.getAsString(), distanceKmE.getAsString(), farePriceE.getAsString(), isInWaitingModeE.getAsString(), isInFrozenModeE.getAsString());
    }
}
