/*
 * Models a message button that is read from and written back to JSON. fromJSONString turns a JSON
 * array string into a list of buttons, and getJson writes one button back under the same keys. The
 * scheme field maps to scheme_android in both directions. Every field is nullable, and parsing
 * passes each optString result through CommonUtils.convertNullStringToNull.
 */
package io.selvedex.sdk.domain.model;

import app.tracking.Attempt;

import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KakaoButton implements IDataModel {

    @Nullable public final String name;
    @Nullable public final String type;
    @Nullable public final String urlPc;
    @Nullable public final String urlMobile;
    @Nullable public final String scheme;
    @Nullable public final String chatExtra;
    @Nullable public final String chatEvent;

    /**
     * The array is parsed through Attempt. When that yields nothing, orElseGet supplies an empty
     * JSONArray, the loop does not run, and an empty list is returned.
     */
    public static List<KakaoButton> fromJSONString(String jsonString) {
        List<KakaoButton> fromJson = new ArrayList<>();
        JSONArray array = Attempt.of(() -> new JSONArray(jsonString)).orElseGet(JSONArray::new);
        JSONObject object;
        for (int i = 0; i < array.length(); i++) {
            // optJSONObject returns null for elements that are not objects, so those elements are
            // skipped. For example, [{"name":"a"}, 5] gives a single button.
            if ((object = array.optJSONObject(i)) != null) {
                // optString returns an empty string for a missing key before the null conversion
                // runs. The Android scheme is read from scheme_android into the scheme field.
                fromJson.add(
                        new KakaoButton(
                                CommonUtils.convertNullStringToNull(object.optString("name")),
                                CommonUtils.convertNullStringToNull(object.optString("type")),
                                CommonUtils.convertNullStringToNull(object.optString("url_pc")),
                                CommonUtils.convertNullStringToNull(object.optString("url_mobile")),
                                CommonUtils.convertNullStringToNull(object.optString("scheme_android")),
                                CommonUtils.convertNullStringToNull(object.optString("chat_extra")),
                                CommonUtils.convertNullStringToNull(object.optString("chat_event"))
                        )
                );
            }
        }
        return fromJson;
    }

    public KakaoButton(
            @Nullable String name,
            @Nullable String type,
            @Nullable String urlPc,
            @Nullable String urlMobile,
            @Nullable String scheme,
            @Nullable String chatExtra,
            @Nullable String chatEvent
    ) {

        this.name = name;
        this.type = type;
        this.urlPc = urlPc;
        this.urlMobile = urlMobile;
        this.scheme = scheme;
        this.chatExtra = chatExtra;
        this.chatEvent = chatEvent;
    }

    @Override
    public String toString() {
        return "KakaoButton{" +
                "name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", urlPc='" + urlPc + '\'' +
                ", urlMobile='" + urlMobile + '\'' +
                ", scheme='" + scheme + '\'' +
                ", chatExtra='" + chatExtra + '\'' +
                ", chatEvent='" + chatEvent + '\'' +
                '}';
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Null fields make org.json leave their keys out of the output. scheme is written as
        // scheme_android, which matches the key fromJSONString reads.
        json.put("name", name);
        json.put("type", type);
        json.put("url_pc", urlPc);
        json.put("url_mobile", urlMobile);
        json.put("scheme_android", scheme);
        json.put("chat_extra", chatExtra);
        json.put("chat_event", chatEvent);

        return json;
    }
}
