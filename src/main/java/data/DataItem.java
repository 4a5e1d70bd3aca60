/*
 * Immutable record of one configuration value keyed by DataKey, holding the value as its
 * toString() text together with a priority, a provider name and a persistence flag. The value type
 * comes from the key, and each typed getter checks that type before parsing the text back. getJson
 * writes every field except the type.
 */
package data;

import io.selvedex.sdk.domain.model.IDataModel;

import org.json.JSONException;
import org.json.JSONObject;

public class DataItem implements IDataModel {
    public final DataKey key;
    public final ValueType valueType;
    public final String value;
    public final int priority;
    public final String provider;
    public final boolean persistent;

    public DataItem(
        DataKey key,
        Object value,
        int priority,
        String provider,
        boolean persistent) {
        this.key = key;
        // The type is fixed by the key, not by the object passed in, so an Integer stored under a
        // STRING key can be read back only through getString.
        this.valueType = key.getValueType();
        this.value = value == null ? null : value.toString();
        this.priority = priority;
        this.provider = provider;
        this.persistent = persistent;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("key", this.key.keyName);
        jsonObject.put("src_value", this.value);
        jsonObject.put("priority", this.priority);
        jsonObject.put("provider", this.provider);
        jsonObject.put("is_persistence", this.persistent);
        return jsonObject;
    }

    public int getInt() throws TypeMismatchException {
        if (this.valueType == ValueType.INT) {
            // The type check alone does not make parsing succeed: a null or non-numeric value
            // still throws NumberFormatException.
            return Integer.parseInt(value);
        }
        throw new TypeMismatchException();
    }

    public String getString() throws TypeMismatchException {
        if (this.valueType == ValueType.STRING) {
            return value;
        }
        throw new TypeMismatchException();
    }

    public long getLong() throws TypeMismatchException {
        if (this.valueType == ValueType.LONG) {
            return Long.parseLong(value);
        }
        throw new TypeMismatchException();
    }


    public static class TypeMismatchException extends Exception {}
}
