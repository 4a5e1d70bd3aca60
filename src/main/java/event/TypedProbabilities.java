/*
 * Pairs an IdType with a JSON object and parses both from a JSON record, falling back to
 * IdType.NONE and an empty object.
 */
package event;

import app.tracking.OptionalValue;

import io.selvedex.sdk.domain.model.IdType;

import org.json.JSONObject;

public class TypedProbabilities {

    public final IdType type;
    public final JSONObject data;

    public TypedProbabilities(IdType type, JSONObject data) {
        this.type = type;
        this.data = data;
    }

    //---------------------------------------------------------------------------------------------
    // Json
    //---------------------------------------------------------------------------------------------

    public static TypedProbabilities fromJson(JSONObject json) {
        IdType type;
        // A missing "type" reads as -1 and, like any value other than 0 or 1, maps to IdType.NONE;
        // for example, type 1 gives LOG_ID.
        switch (json.optInt("type", -1)) {
            case 0:
                type = IdType.ADID;
                break;
            case 1:
                type = IdType.LOG_ID;
                break;
            default:
                type = IdType.NONE;
        }

        // Fall back to an empty object when no probabilities are present
        OptionalValue<JSONObject> probabilities = OptionalValue.of(json.optJSONObject("eventProbabilities"));
        // optJSONObject yields null when the key is missing or not an object, so data is replaced
        // only when probabilities.isPresent().
        JSONObject data = new JSONObject();
        if (probabilities.isPresent()) {
            data = probabilities.value;
        }

        return new TypedProbabilities(type, data);
    }

}
