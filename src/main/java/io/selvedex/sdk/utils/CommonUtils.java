/*
 * Static helpers shared across the SDK: UTC timestamp strings, time-prefixed UUIDs, size limits on
 * JSON event properties, type tags on parameter values, Map and JSONObject conversion, list
 * chunking and a language code from the device locale. The truncate overloads call each other
 * recursively, so nested objects and arrays are walked to any depth and changed in place. The Map
 * version of parseValueWithDataType wraps its JSONObject version between getJSONObjectFromMap and
 * getMapFromJSONObject.
 */
package io.selvedex.sdk.utils;

import android.content.Context;
import android.os.Build;

import app.config.S3ConfigHandler;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.ABXConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.deeplink.DeeplinkUtils;

public class CommonUtils {
    public static boolean isNullOrEmpty(String s) {
        if (s == null || s.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Formats epoch milliseconds in UTC, whatever the device time zone, as year-month-day, a 'T',
     * the time with milliseconds and a trailing 'Z'.
     */
    public static String getUTCDataBaseFormat(long unix) {
        String utc = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        Date date = new Date(unix);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(utc, Locale.KOREA);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return simpleDateFormat.format(date);
    }

    public static String convertNullStringToNull(String content) {
        if (content != null && content.equals("null")) {
            content = null;
        }
        return content;
    }

    /**
     * The result is the current epoch milliseconds, a colon and a random UUID, so its text starts
     * with the creation time.
     */
    public static String randomUUIDWithCurrentTime () {
        return System.currentTimeMillis()+":"+UUID.randomUUID().toString();
    }

    /**
     * Uses the same pattern as getUTCDataBaseFormat for the current time, with the formatter built
     * by DeeplinkUtils.
     */
    public static String getCurrentUTCInDBFormat() {
        SimpleDateFormat simpleDateFormat = DeeplinkUtils.createGmtFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        Date date = new Date(System.currentTimeMillis());
        return simpleDateFormat.format(date);
    }

    public static String randomUUIDWithCurrentTime(long currentTime) {
        return currentTime + ":" + UUID.randomUUID().toString();
    }

    public static String getCurrentUTCInDBFormat(long currentTime) {
        SimpleDateFormat simpleDateFormat = DeeplinkUtils.createGmtFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        Date date = new Date(currentTime);
        return simpleDateFormat.format(date);
    }

    /**
     * Edits properties in place and returns the same object, and a null argument gives a new empty
     * object. Keys longer than MAX_KEY_LENGTH are removed, and the three named keys keep their
     * values untouched. For other non-empty keys, strings are cut to 1024 characters and nested
     * objects and arrays are processed recursively. Numbers, booleans and JSON null stay as they
     * are.
     */
    public static JSONObject truncate(JSONObject properties) {
        if (properties == null) return new JSONObject();

        Iterator keys = properties.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            if (key.length() > ABXConstants.MAX_KEY_LENGTH) {
                AbxLog.w(String.format("Validation CHECK :: Invalid key >> Maximum length is %s. Key %s is too long.", String.valueOf(ABXConstants.MAX_KEY_LENGTH), key.substring(0, ABXConstants.MAX_KEY_LENGTH)),true);
                // Removing through the iterator keeps the iteration valid.
                keys.remove();
                continue;
            }
            try {
                Object value = properties.get(key);
                // These three keys are put back with their own value, so their content is never
                // cut.
                if (key.equals("SPECIAL_KEY") || key.equals("abx:deeplink_payload") || key.equals("COMMERCE_KEY")) {
                    properties.put(key, value);
                } else if (!isNullOrEmpty(key)) {
                    if (value.getClass().equals(String.class)) {
                        String stringOfValue = (String) value;
                        properties.put(key, truncate(stringOfValue));
                    } else if (value.getClass().equals(JSONObject.class)) {
                        JSONObject jsonObjectOfValue = (JSONObject) value;
                        properties.put(key, truncate(jsonObjectOfValue));
                    } else if (value.getClass().equals(JSONArray.class)) {
                        JSONArray jsonArrayOfValue = (JSONArray) value;
                        properties.put(key, truncate(jsonArrayOfValue));
                    }
                }
                // Checked after each kept key. Once the object holds more keys than
                // propertyMaxSize the loop stops, and keys not yet visited are left unchanged
                // rather than removed.
                if(properties.length() > S3ConfigHandler.Holder.INSTANCE.propertyMaxSize) {
                    AbxLog.w("Validation CHECK :: Warning: properties over the limit " + S3ConfigHandler.Holder.INSTANCE.propertyMaxSize + ", exceeded objects be ignored",true);
                    break;
                }
            } catch (JSONException e) {
                // A JSONException is logged and the loop moves on to the next key.
                AbxLog.e(e.toString(),true);
            }
        }
        return properties;
    }

    /**
     * Keeps at most the first 1024 characters. A 1500-character string comes back as its first
     * 1024, while a 1024-character one is returned as is.
     */
    public static String truncate(String body) {
        int cropSize = 1024;
        String result;
        if (body.length() > cropSize) {
            result = body.substring(0, cropSize);
        } else {
            result = body;
        }
        return result;
    }

    /**
     * Replaces each string, object or array element in place with its truncated form, with no
     * limit on the element count. A null array gives a new empty one.
     */
    public static JSONArray truncate(JSONArray jsonArray) throws JSONException {
        if (jsonArray == null) {
            return new JSONArray();
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value.getClass().equals(String.class)) {
                String stringOfValue = (String) value;
                jsonArray.put(i, truncate(stringOfValue));
            } else if (value.getClass().equals(JSONObject.class)) {
                JSONObject jsonObjectOfValue = (JSONObject) value;
                jsonArray.put(i, truncate(jsonObjectOfValue));
            } else if (value.getClass().equals(JSONArray.class)) {
                JSONArray jsonArrayOfValue = (JSONArray) value;
                jsonArray.put(i, truncate(jsonArrayOfValue));
            }
        }
        return jsonArray;
    }

    /**
     * Add datatype in front of value (PREFIX) or behind it (SUFFIX).
     * such as {key:"english_level",value:bronze} -> {key:"english_level",value:"string:bronze"}
     *
     * @param params userParam.
     */
    public static Map<String, Object> parseValueWithDataType(Map<String, Object> params, FixType fixType) {
        // Round-trips through JSONObject. Every kept value comes back as a tagged string, and null
        // values are dropped.
        JSONObject data = parseValueWithDataType(getJSONObjectFromMap(params), fixType);
        return getMapFromJSONObject(data);
    }

    /**
     * A JSONException stops the loop, and entries added before it are kept and returned.
     */
    public static JSONObject getJSONObjectFromMap(Map<String, Object> params) {
        JSONObject jsonObject = new JSONObject();

        try {
            //iterate over java map
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                //add every element to JSONObject
                jsonObject.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()),true);
        }
        return jsonObject;
    }


    public static Map<String, Object> getMapFromJSONObject(JSONObject jsonObject) {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keysItr = jsonObject.keys();
        try {
            while(keysItr.hasNext()) {
                String key = keysItr.next();
                Object value = jsonObject.get(key);
                // Nested objects become nested maps, while arrays stay JSONArray.
                if (value instanceof JSONObject)
                    value = getMapFromJSONObject((JSONObject) value);
                map.put(key, value);
            }
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()),true);
        }
        return map;
    }

    /**
     * Builds a new object rather than editing params, and null params yield an empty one. Integer
     * and Long are tagged "long", Double and Float "double" and Boolean "boolean". Every other
     * type, nested objects included, is tagged "string". Null and JSONObject.NULL values are left
     * out.
     */
    public static JSONObject parseValueWithDataType(JSONObject params, FixType fixType) {
        JSONObject data = new JSONObject();
        if(params != null) {
            try {
                Iterator keys = params.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    Object paramValue = params.get(key);
                    if (paramValue != null && paramValue != JSONObject.NULL && paramValue != ""){
                        StringBuilder dataType = new StringBuilder();

                        if (paramValue instanceof String) {
                            dataType.append("string");
                        } else if (paramValue instanceof Boolean) {
                            dataType.append("boolean");
                        } else if (paramValue instanceof Integer) {
                            dataType.append("long");
                        } else if (paramValue instanceof Long) {
                            dataType.append("long");
                        } else if (paramValue instanceof Double) {
                            dataType.append("double");
                        } else if (paramValue instanceof Float) {
                            dataType.append("double");
                        } else {
                            dataType.append("string");
                        }

                        //insert value
                        if (FixType.PREFIX == fixType) {
                            dataType.append(":");
                            dataType.append(paramValue);
                        } else {
                            dataType.insert(0, ":");
                            dataType.insert(0, paramValue);
                        }
                        data.put(key, dataType.toString());
                    }
                }
            } catch (JSONException e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()),true);
            }
        }
        return data;
    }

    /**
     * JSONObject.put with a null value removes the key, so passing the result instead keeps the
     * key with an explicit JSON null.
     */
    public static Object replaceWithJSONNull(Object object) {
        return object == null ? JSONObject.NULL : object;
    }

    /**
     *
     * @param list is raw data list
     * @param size is split unit.
     */
    public static <T> List<List<T>> split(List<T> list, int size) {
        List<List<T>> lists = new ArrayList<>();
        if (list.size() > size) {
            List<T> subList = list.subList(0, size);
            List<T> remainList = list.subList(size, list.size());
            lists.add(subList);
            lists.addAll(split(remainList, size));
        } else {
            lists.add(list);
        }
        return lists;
    }

    /**
     * Starts from the default locale and, on API 24 and above, prefers the first configuration
     * locale when its text is non-empty. After an exception it falls back to the default locale's
     * language alone. An empty result becomes "unknown".
     */
    public static String getLanguage(Context context) {
        String languageCode = Locale.getDefault().toString();
        try {
            // API 24 or higher
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (context != null &&
                        context.getResources() != null &&
                        context.getResources().getConfiguration() != null &&
                        context.getResources().getConfiguration().getLocales() != null &&
                        context.getResources().getConfiguration().getLocales().size() > 0) {
                    String tempLanguageCode =
                            context.getResources().getConfiguration().getLocales().get(0).toString();
                    if (tempLanguageCode != null && !tempLanguageCode.equals("")) {
                        languageCode = tempLanguageCode;
                    }
                }
            }
        } catch (Exception e) {
            AbxLog.e("GetLanguage Error: " + e.getMessage(), true);
            languageCode = Locale.getDefault().getLanguage();
        }

        if (isNullOrEmpty(languageCode)) {
            return "unknown";
        }

        // The locale text is split on underscores. "en" is returned as is, "en_US" gives "EN", and
        // "zh_TW_#Hant" gives "ZH-HANT", using the third part with '#' removed.
        String[] languageCodeSplit = languageCode.split("_");
        if (languageCodeSplit.length < 2) {
            return languageCode;
        } else {
            if (languageCodeSplit.length == 2) {
                return languageCodeSplit[0].toUpperCase(Locale.ENGLISH);
            }
            languageCodeSplit[2] = languageCodeSplit[2].replaceAll("#", "");
            return languageCodeSplit[0].toUpperCase(Locale.ENGLISH) + "-" + languageCodeSplit[2].toUpperCase(Locale.ENGLISH);
        }

    }

    /**
     * Chooses whether parseValueWithDataType puts the type tag before or after the value.
     */
    public enum FixType {
        PREFIX,SUFFIX
    }

}
