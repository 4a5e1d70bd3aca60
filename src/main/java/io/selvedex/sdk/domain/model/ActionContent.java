/*
 * Immutable push message content that travels as JSON. fromJSONString reads a flat JSON object
 * into the fields. If the text does not parse, it falls back to an empty object, so every field
 * takes its missing-key default. getJson writes the same keys back and nests the button list as an
 * array. Text fields pass through convertNullStringToNull on the way in. On the way out, null
 * fields are dropped, because org.json put with a null value removes the key.
 */
package io.selvedex.sdk.domain.model;

import static io.selvedex.sdk.domain.ABXConstants.PUSH_REMOTE_KEY_BIG_BODY;
import static io.selvedex.sdk.domain.ABXConstants.PUSH_REMOTE_KEY_BIG_TITLE;
import static io.selvedex.sdk.domain.ABXConstants.PUSH_REMOTE_KEY_BODY;
import static io.selvedex.sdk.domain.ABXConstants.PUSH_REMOTE_KEY_DEEPLINKJSON;
import static io.selvedex.sdk.domain.ABXConstants.PUSH_REMOTE_KEY_DEEPLINKURL;
import static io.selvedex.sdk.domain.ABXConstants.PUSH_REMOTE_KEY_NOTIFICATION_ID;
import static io.selvedex.sdk.domain.ABXConstants.PUSH_REMOTE_KEY_PUSH_BUTTONS;
import static io.selvedex.sdk.domain.ABXConstants.PUSH_REMOTE_KEY_PUSH_IMAGE;
import static io.selvedex.sdk.domain.ABXConstants.PUSH_REMOTE_KEY_PUSH_LARGE_ICON;
import static io.selvedex.sdk.domain.ABXConstants.PUSH_REMOTE_KEY_SUMMARY_TEXT;
import static io.selvedex.sdk.domain.ABXConstants.PUSH_REMOTE_KEY_TITLE;
import static io.selvedex.sdk.utils.CommonUtils.convertNullStringToNull;

import app.tracking.Attempt;

import io.selvedex.sdk.domain.function.ThrowingFunction;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionContent implements IDataModel {
    /**
     * Read with optLong, so it is 0 when the key is missing.
     */
    public final long notificationId;
    @Nullable
    public final String title;
    @Nullable
    public final String subtitle;
    @Nullable
    public final String body;
    @Nullable
    public final String bigTextTitle;
    @Nullable
    public final String bigTextBody;
    @Nullable
    public final String summaryText;
    @Nullable
    public final String largeIconUrl;
    @Nullable
    public final String imgUrl;
    @Nullable
    public final JSONObject deeplinkJson;
    @Nullable
    public final String deeplinkUrl;
    /**
     * Read from is_wide_img with optBoolean, so it is false when the key is missing.
     */
    public final boolean isWideImage;
    @Nullable
    public final String imageClickLink;
    /**
     * getJson loops over this list without a null check, so the list must be non-null before
     * serializing.
     */
    public final List<KakaoButton> kakaoButtons;

    public static ActionContent fromJSONString(String jsonString) {
        // Attempt wraps the parse, and orElseGet supplies an empty JSONObject as the fallback. For
        // text such as abc, every optString call below then sees a missing key, optLong gives 0
        // and optBoolean gives false.
        JSONObject json = Attempt.of(() -> new JSONObject(jsonString)).orElseGet(JSONObject::new);
        // With org.json, optString returns an empty string for a missing key and the text null for
        // a JSON null value, and each such string goes through convertNullStringToNull before it
        // is stored. optJSONObject gives null when deep_link_json is missing or not an object. The
        // buttons array reaches the button parser as its JSON text, or as an empty string when it
        // is absent.
        return new ActionContent(
                json.optLong(PUSH_REMOTE_KEY_NOTIFICATION_ID),
                convertNullStringToNull(json.optString(PUSH_REMOTE_KEY_TITLE)),
                convertNullStringToNull(json.optString("subtitle")),
                convertNullStringToNull(json.optString(PUSH_REMOTE_KEY_BODY)),
                convertNullStringToNull(json.optString(PUSH_REMOTE_KEY_BIG_TITLE)),
                convertNullStringToNull(json.optString(PUSH_REMOTE_KEY_BIG_BODY)),
                convertNullStringToNull(json.optString(PUSH_REMOTE_KEY_SUMMARY_TEXT)),
                convertNullStringToNull(json.optString(PUSH_REMOTE_KEY_PUSH_LARGE_ICON)),
                convertNullStringToNull(json.optString(PUSH_REMOTE_KEY_PUSH_IMAGE)),
                json.optJSONObject(PUSH_REMOTE_KEY_DEEPLINKJSON),
                convertNullStringToNull(json.optString(PUSH_REMOTE_KEY_DEEPLINKURL)),
                json.optBoolean("is_wide_img"),
                convertNullStringToNull(json.optString("img_link")),
                KakaoButton.fromJSONString(json.optString(PUSH_REMOTE_KEY_PUSH_BUTTONS))
        );
    }

    /**
     * Stores every argument as given, with no copying or validation; fromJSONString is the parsing
     * path.
     */
    public ActionContent(
            long notificationId,
            @Nullable String title,
            @Nullable String subtitle,
            @Nullable String body,
            @Nullable String bigTextTitle,
            @Nullable String bigTextBody,
            @Nullable String summaryText,
            @Nullable String largeIconUrl,
            @Nullable String imgUrl,
            @Nullable JSONObject deeplinkJson,
            @Nullable String deeplinkUrl,
            boolean isWideImage,
            @Nullable String imageClickLink,
            List<KakaoButton> kakaoButtons) {
        this.notificationId = notificationId;
        this.title = title;
        this.subtitle = subtitle;
        this.body = body;
        this.bigTextTitle = bigTextTitle;
        this.bigTextBody = bigTextBody;
        this.summaryText = summaryText;
        this.largeIconUrl = largeIconUrl;
        this.imgUrl = imgUrl;
        this.deeplinkJson = deeplinkJson;
        this.deeplinkUrl = deeplinkUrl;
        this.isWideImage = isWideImage;
        this.imageClickLink = imageClickLink;
        this.kakaoButtons = kakaoButtons;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Routing the method reference through ThrowingFunction lets the single catch around apply
        // handle any Exception thrown for one button.
        ThrowingFunction<KakaoButton, JSONObject, Exception> toJson = KakaoButton::getJson;
        // buttons that fail to serialize are skipped
        List<JSONObject> buttonJsonList = new ArrayList<>();
        for (KakaoButton button : kakaoButtons) {
            try {
                buttonJsonList.add(toJson.apply(button));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        JSONArray buttonsJson = new JSONArray(buttonJsonList);
        // Because put drops null values, a message with only a title and body produces
        // notification_id, title, body, is_wide_img and buttons.
        json.put(PUSH_REMOTE_KEY_NOTIFICATION_ID, notificationId);
        json.put(PUSH_REMOTE_KEY_TITLE, title);
        json.put("subtitle", subtitle);
        json.put(PUSH_REMOTE_KEY_BODY, body);
        json.put(PUSH_REMOTE_KEY_BIG_TITLE, bigTextTitle);
        json.put(PUSH_REMOTE_KEY_BIG_BODY, bigTextBody);
        json.put(PUSH_REMOTE_KEY_SUMMARY_TEXT, summaryText);
        json.put(PUSH_REMOTE_KEY_PUSH_LARGE_ICON, largeIconUrl);
        json.put(PUSH_REMOTE_KEY_PUSH_IMAGE, imgUrl);
        json.put(PUSH_REMOTE_KEY_DEEPLINKJSON, deeplinkJson);
        json.put(PUSH_REMOTE_KEY_DEEPLINKURL, deeplinkUrl);
        json.put("is_wide_img", isWideImage);
        json.put("img_link", imageClickLink);
        // The buttons key is always written, as an empty array when the list is empty or every
        // button failed.
        json.put(PUSH_REMOTE_KEY_PUSH_BUTTONS, buttonsJson);

        return json;
    }

    /**
     * Lists every field for logging; null string fields print as null inside quotes.
     */
    @Override
    public String toString() {
        return "ActionContent{" +
                "notificationId=" + notificationId +
                ", title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", body='" + body + '\'' +
                ", bigTextTitle='" + bigTextTitle + '\'' +
                ", bigTextBody='" + bigTextBody + '\'' +
                ", summaryText='" + summaryText + '\'' +
                ", largeIconUrl='" + largeIconUrl + '\'' +
                ", imgUrl='" + imgUrl + '\'' +
                ", deeplinkJson=" + deeplinkJson +
                ", deeplinkUrl='" + deeplinkUrl + '\'' +
                ", isWideImage=" + isWideImage +
                ", imageClickLink='" + imageClickLink + '\'' +
                ", kakaoButtons=" + kakaoButtons +
                '}';
    }
}
