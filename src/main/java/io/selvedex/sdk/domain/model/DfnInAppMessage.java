/*
 * Holds one in-app message campaign: its text, colors, buttons, images, click actions, schedule
 * and triggers. fromJSON walks the response's data.in_app_messages array and reads each nested
 * contents section with opt calls, then hands the pieces to the first constructor. The second
 * constructor takes those sections as raw JSON strings and parses them itself. Both constructors
 * replace the literal text "null" with fixed hex defaults in the four color fields. Bitmaps, URLs,
 * download flags and the image click action stay mutable for later setters, and getters that read
 * buttons or options return null or a default color when data is absent.
 */
package io.selvedex.sdk.domain.model;

import app.deeplink.DeeplinkUtils;
import app.tracking.Attempt;
import app.tracking.OptionalValue;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DfnInAppMessage {
    @Nullable
    public final String campaignId;
    @Nullable
    public final String type;
    @Nullable
    public final String layout;
    @Nullable
    public final String bgColor;
    @Nullable
    public final String overlayColor;
    @Nullable
    public final String titleText;
    @Nullable
    public final String titleTextColor;
    @Nullable
    public final String bodyText;
    @Nullable
    public final String bodyTextColor;
    @Nullable
    public final String textAlign;
    @Nullable
    public final String defaultCloseButtonColor;
    @Nullable
    public final String defaultCloseButtonBgColor;
    @Nullable
    public final JSONObject stickyBannerClickOption;
    @Nullable
    public final JSONObject scrollableImageOption;
    /**
     * Matches the buttons array length when built by fromJSON or the string constructor; the first
     * constructor stores whatever count it is given.
     */
    public final int numberOfButtons;
    @Nullable
    public final JSONArray buttonArray;
    public final String blackColor = "#000000";
    public final String whiteColor = "#FFFFFF";
    /**
     * Never set by fromJSON; filled later through setPortraitImage or supplied directly to the
     * second constructor.
     */
    @Nullable
    public Bitmap portraitImage;
    @Nullable
    public String portraitImageURL;
    /**
     * Nullable Boolean: null means unknown, and the getter reports it as false.
     */
    @Nullable
    public Boolean isPortraitImageDownloaded;
    @Nullable
    public Bitmap landscapeImage;
    @Nullable
    public String landscapeImageURL;
    @Nullable
    public Boolean isLandscapeImageDownloaded;
    /**
     * Not final, because setImageClickAction can replace it after construction.
     */
    @Nullable
    public JSONObject imageClickAction;
    /**
     * Produced in fromJSON by DeeplinkUtils from the start_datetime text.
     */
    public final long startDateTime;
    public final long endDateTime;
    @Nullable
    public final JSONObject extAttr;
    @Nullable
    public final DfnGrowthEventParam growthEventParam;
    /**
     * Stored as passed, so the caller's list and this field are the same reference.
     */
    public final List<DfnIAMTrigger> triggers;

    /**
     * Takes sections that are already parsed, such as those fromJSON extracts, and stores them
     * unchanged except for the four color fields below.
     */
    public DfnInAppMessage(@Nullable String campaignId,
                           @Nullable String type,
                           @Nullable String layout,
                           @Nullable String bgColor,
                           @Nullable String overlayColor,
                           @Nullable String titleText,
                           @Nullable String titleTextColor,
                           @Nullable String bodyText,
                           @Nullable String bodyTextColor,
                           @Nullable String textAlign,
                           @Nullable String defaultCloseButtonColor,
                           @Nullable String defaultCloseButtonBgColor,
                           @Nullable JSONObject stickyBannerClickOption,
                           @Nullable JSONObject scrollableImageOption,
                           int numberOfButtons,
                           @Nullable JSONArray buttonArray,
                           @Nullable String portraitImageURL,
                           @Nullable String landscapeImageURL,
                           @Nullable JSONObject imageClickAction,
                           long startDateTime,
                           long endDateTime,
                           @Nullable JSONObject extAttr,
                           @Nullable DfnGrowthEventParam growthEventParam,
                           List<DfnIAMTrigger> triggers) {
        this.campaignId = campaignId;
        this.type = type;
        this.layout = layout;

        // Both a missing value and the literal text "null" fall back to white, so bgColor "null"
        // is stored as "#FFFFFF".
        if (bgColor == null || bgColor.equals("null")) {
            bgColor = "#FFFFFF";
        }
        this.bgColor = bgColor;

        // The overlay default is an eight-digit hex string, unlike the six-digit defaults used
        // elsewhere.
        if (overlayColor == null || overlayColor.equals("null")) {
            overlayColor = "#EEEEEEEE";
        }
        this.overlayColor = overlayColor;

        this.titleText = titleText;
        this.titleTextColor = titleTextColor;
        this.bodyText = bodyText;
        this.bodyTextColor = bodyTextColor;
        this.textAlign = textAlign;

        // A close-button color given as null or "null" is stored as "#FFFFFF".
        if (defaultCloseButtonColor == null || defaultCloseButtonColor.equals("null")) {
            defaultCloseButtonColor = "#FFFFFF";
        }
        this.defaultCloseButtonColor = defaultCloseButtonColor;

        // A close-button background given as null or "null" is stored as "#000000", the opposite
        // of the foreground default.
        if (defaultCloseButtonBgColor == null || defaultCloseButtonBgColor.equals("null")) {
            defaultCloseButtonBgColor = "#000000";
        }
        this.defaultCloseButtonBgColor = defaultCloseButtonBgColor;

        this.stickyBannerClickOption = stickyBannerClickOption;
        this.scrollableImageOption = scrollableImageOption;
        this.numberOfButtons = numberOfButtons;
        this.buttonArray = buttonArray;
        this.portraitImageURL = portraitImageURL;
        this.landscapeImageURL = landscapeImageURL;
        this.imageClickAction = imageClickAction;

        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;
        this.extAttr = extAttr;
        this.growthEventParam = growthEventParam;
        this.triggers = triggers;
    }

    /**
     * Variant that takes the text, buttons, options, ext attributes, config and image click action
     * as JSON strings, and takes the bitmaps and download flags directly.
     */
    public DfnInAppMessage(@Nullable String campaignId,
                           @Nullable String type,
                           @Nullable String layout,
                           @Nullable Bitmap portraitImage,
                           @Nullable String portraitImageURL,
                           @Nullable Boolean isPortraitImageDownloaded,
                           @Nullable Bitmap landscapeImage,
                           @Nullable String landscapeImageURL,
                           @Nullable Boolean isLandscapeImageDownloaded,
                           String imageClickAction,
                           String bgColor,
                           String overlayColor,
                           String text,
                           String buttonsArray,
                           String defaultCloseButtonColor,
                           String defaultCloseButtonBgColor,
                           String stickyBannerClickOption,
                           String scrollableImageOption,
                           long startDateTime,
                           long endDateTime,
                           String extAttr,
                           String config,
                           List<DfnIAMTrigger> triggers) {
        this.campaignId = campaignId;
        this.type = type;
        this.layout = layout;

        this.portraitImage = portraitImage;
        this.portraitImageURL = portraitImageURL;
        this.isPortraitImageDownloaded = isPortraitImageDownloaded;
        this.landscapeImage = landscapeImage;
        this.landscapeImageURL = landscapeImageURL;
        this.isLandscapeImageDownloaded = isLandscapeImageDownloaded;

        // Unlike the close-button colors on the next lines, a null bgColor or overlayColor is
        // stored as null here; only the literal "null" gets the default.
        this.bgColor = "null".equals(bgColor) ? "#FFFFFF" : bgColor;
        this.overlayColor = "null".equals(overlayColor) ? "#EEEEEEEE" : overlayColor;
        this.defaultCloseButtonColor = (defaultCloseButtonColor == null || "null".equals(defaultCloseButtonColor)) ? "#FFFFFF" : defaultCloseButtonColor;
        this.defaultCloseButtonBgColor = defaultCloseButtonBgColor == null || "null".equals(defaultCloseButtonBgColor) ? "#000000" : defaultCloseButtonBgColor;

        // These defaults survive only when text is null; when text is present, its keys overwrite
        // them.
        String memberTitleText = "";
        String memberTitleTextColor = "#000000";
        String memberBodyText = "";
        String memberBodyColor = "#000000";
        String memberTextAlign = TextAlignment.CENTER.getValue();
        DfnGrowthEventParam memberConfig = null;

        JSONArray memberButtonsArray = null;
        int memberNumberOfButton = 0;
        JSONObject memberStickyBannerOption = null;
        JSONObject memberScrollableImageOption = null;
        JSONObject memberImageClickAction = null;
        JSONObject memberExtAttr = null;
        // All parsing shares one try block, so a failure at any step jumps to the catch and
        // discards the earlier results. For example, a malformed imageClickAction resets a buttons
        // array that parsed fine to an empty array, with a count of 0.
        try {
            memberStickyBannerOption = stickyBannerClickOption != null ? new JSONObject(stickyBannerClickOption) : null;
            memberScrollableImageOption = scrollableImageOption != null ? new JSONObject(scrollableImageOption) : null;
            memberExtAttr = extAttr != null ? new JSONObject(extAttr) : null;
            memberConfig = config != null ? DfnGrowthEventParam.fromJSON(config) : null;
            memberButtonsArray = buttonsArray != null ? new JSONArray(buttonsArray) : null;
            // The count is derived from the parsed array, so it cannot disagree with buttonArray;
            // "[{},{}]" gives 2.
            memberNumberOfButton = memberButtonsArray == null ? 0 : memberButtonsArray.length();
            JSONObject textJSON = text == null ? null : new JSONObject(text);
            // optString with no fallback returns "" for a missing key, so a text object without
            // title_color sets the title color to "" instead of keeping "#000000".
            if (text != null) {
                memberTitleText = textJSON.optString("title");
                memberTitleTextColor = textJSON.optString("title_color");
                memberBodyText = textJSON.optString("body");
                memberBodyColor = textJSON.optString("body_color");
                memberTextAlign = textJSON.optString("align");
            }
            memberImageClickAction = imageClickAction == null ? null : new JSONObject(imageClickAction);
        } catch (JSONException e) {
            // any parse failure falls back to empty options; text values read so far are kept
            memberButtonsArray = new JSONArray();
            // In the failure path the options become empty objects rather than null, so a getter
            // such as getImageClickActionId returns "" instead of null.
            memberNumberOfButton = 0;
            memberStickyBannerOption = new JSONObject();
            memberScrollableImageOption = new JSONObject();
            memberImageClickAction = new JSONObject();
            memberExtAttr = new JSONObject();
            memberConfig = null;
        }

        // The final fields are assigned only after the try/catch, so each is written exactly once
        // whichever path ran.
        this.buttonArray = memberButtonsArray;
        this.numberOfButtons = memberNumberOfButton;
        this.stickyBannerClickOption = memberStickyBannerOption;
        this.scrollableImageOption = memberScrollableImageOption;
        this.titleText = memberTitleText;
        this.titleTextColor = memberTitleTextColor;
        this.bodyText = memberBodyText;
        this.bodyTextColor = memberBodyColor;
        this.textAlign = memberTextAlign;

        this.imageClickAction = memberImageClickAction;

        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;
        this.extAttr = memberExtAttr;
        this.growthEventParam = memberConfig;
        this.triggers = triggers;
    }


    /**
     * Expects text shaped like {"data":{"in_app_messages":[...]}} and builds one message per array
     * element. Any exception ends parsing and returns what was built so far, which is an empty
     * list when the outer structure itself is missing.
     */
    public static List<DfnInAppMessage> fromJSON(String dataModelResponseDataJsonString) {
        List<DfnInAppMessage> messages = new ArrayList<>();

        try {
            // getJSONObject and getJSONArray throw when data or in_app_messages is absent, which
            // sends control straight to the catch with an empty list.
            JSONArray messagesJSONArray = new JSONObject(dataModelResponseDataJsonString).getJSONObject("data").getJSONArray("in_app_messages");

            for (int i = 0; i < messagesJSONArray.length(); i++) {
                JSONObject contents = null;
                JSONObject imageJson = null;
                JSONObject imageClickActionJSON = null;
                JSONObject imageURLJson = null;
                JSONObject bgStyleJSON = null;
                JSONObject textJSON = null;
                JSONObject closeButtonJSON = null;
                JSONArray buttonsJSONArray = null;
                JSONObject stickyBannerOptionJSON = null;
                JSONObject scrollableImageOptionJSON = null;

                // A non-object element throws here, and that stops the loop for every later
                // element as well.
                JSONObject jsonObject = messagesJSONArray.getJSONObject(i);


                // Each section below is read with an opt call behind a null guard, so a missing
                // contents or image object leaves the dependent values null instead of throwing.
                contents = jsonObject.optJSONObject("contents");

                imageJson = contents == null ? null : contents.optJSONObject("image");
                imageClickActionJSON = imageJson == null ? null : imageJson.optJSONObject("click_action");
                imageURLJson = imageJson == null ? null : imageJson.optJSONObject("url");
                bgStyleJSON = contents == null ? null : contents.optJSONObject("bg_style");
                textJSON = contents == null ? null : contents.optJSONObject("text");
                buttonsJSONArray = contents == null ? null : contents.optJSONArray("buttons");
                closeButtonJSON = contents == null ? null : contents.optJSONObject("default_close_button");
                stickyBannerOptionJSON = contents == null ? null : contents.optJSONObject("sticky_banner_option");
                scrollableImageOptionJSON = contents == null ? null : contents.optJSONObject("scrollable_image_option");

                JSONObject extConfig = jsonObject.optJSONObject("ext_config");
                JSONArray triggerJSON = jsonObject.optJSONArray("triggers");
                List<DfnIAMTrigger> iamTriggers = new ArrayList<>();
                // The loop condition doubles as the null check, so an absent triggers array gives
                // an empty list.
                for (int index = 0; triggerJSON != null && index < triggerJSON.length(); index++) {
                    // Triggers use optString and optInt, so a trigger missing evt or priority gets
                    // "" or 0, but a non-object entry throws and ends the whole parse.
                    JSONObject trigger = triggerJSON.getJSONObject(index);
                    iamTriggers.add(new DfnIAMTrigger(
                            trigger.optString("type"),
                            trigger.optString("evt"),
                            trigger.optInt("priority")
                    ));
                }

                String campaignId = jsonObject.optString("campaign_id");
                String type = jsonObject.optString("type");
                String layout = jsonObject.optString("layout");

                // With no bg_style, null is passed and the first constructor turns it into white;
                // with bg_style present but no bg_color key, the fallback here applies.
                String bgColor = bgStyleJSON == null ? null : bgStyleJSON.optString("bg_color", "#FFFFFF");
                String overlayColor = bgStyleJSON == null ? null : bgStyleJSON.optString("overlay_color", "#EEEEEEEE");

                // A missing text section yields an empty title and body, black text and "center"
                // alignment.
                String titleText = textJSON == null ? "" : textJSON.optString("title");
                String titleTextColor = textJSON == null ? "#000000" : textJSON.optString("title_color", "#000000");
                String bodyText = textJSON == null ? "" : textJSON.optString("body");
                String bodyTextColor = textJSON == null ? "#000000" : textJSON.optString("body_color", "#000000");
                String textAlign = textJSON == null ? "center" : textJSON.optString("align", "center");

                // With no fallback, a default_close_button object lacking color yields "", which
                // the constructor keeps because it replaces only null and "null".
                String defaultCloseButtonColor = closeButtonJSON == null ? null : closeButtonJSON.optString("color");
                String defaultCloseButtonBgColor = closeButtonJSON == null ? null : closeButtonJSON.optString("bg_color");
                // A missing buttons array gives a count of 0, and the null array makes every
                // button getter take its failure path.
                int buttonCount = buttonsJSONArray == null ? 0 : buttonsJSONArray.length();

                // Missing url or image objects give null URLs; a url object lacking a key gives
                // "".
                String portraitImageURL = imageURLJson == null ? null : imageURLJson.optString("portrait");
                String landscapeImageURL = imageURLJson == null ? null : imageURLJson.optString("landscape");

                // When a datetime key is absent, optString passes "" to the parser.
                long startDateTime = DeeplinkUtils.parseStartTime(jsonObject.optString("start_datetime"));
                long endDateTime = DeeplinkUtils.parseEndTime(jsonObject.optString("end_datetime"));

                JSONObject extAttr = jsonObject.optJSONObject("ext_attr");
                // ext_config is serialized back to text because DfnGrowthEventParam.fromJSON takes
                // a String.
                DfnGrowthEventParam config = extConfig == null ? null : DfnGrowthEventParam.fromJSON(extConfig.toString());

                // Built without bitmaps or download flags; those stay null until the setters run.
                DfnInAppMessage message = new DfnInAppMessage(campaignId, type, layout, bgColor, overlayColor,
                        titleText, titleTextColor, bodyText, bodyTextColor, textAlign, defaultCloseButtonColor, defaultCloseButtonBgColor,
                        stickyBannerOptionJSON, scrollableImageOptionJSON, buttonCount, buttonsJSONArray, portraitImageURL, landscapeImageURL,
                        imageClickActionJSON, startDateTime, endDateTime, extAttr, config, iamTriggers);
                messages.add(message);
            }

        } catch (Exception e) {
            // messages parsed before the failure are still returned
        }

        return messages;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getType() {
        return type;
    }

    public String getLayout() {
        return layout;
    }

    public Bitmap getPortraitImage() {
        return portraitImage;
    }

    public void setPortraitImage(Bitmap portraitImage) {
        this.portraitImage = portraitImage;
    }

    public String getPortraitImageURL() {
        return portraitImageURL;
    }

    public void setPortraitImageURL(String portraitImageURL) {
        this.portraitImageURL = portraitImageURL;
    }

    /**
     * A null flag reads as false, so a message from fromJSON reports false for both images until a
     * setter runs.
     */
    public boolean getsIsPortraitImageDownloaded() {
        return isPortraitImageDownloaded == null ? false : isPortraitImageDownloaded.booleanValue();
    }

    public Bitmap getLandScapeImage() {
        return landscapeImage;
    }

    public String getLandscapeImageURL() {
        return landscapeImageURL;
    }

    public void setLandscapeImageURL(String landscapeImageURL) {
        this.landscapeImageURL = landscapeImageURL;
    }

    public boolean getsIsLandscapeImageDownloaded() {
        return isLandscapeImageDownloaded == null ? false : isLandscapeImageDownloaded.booleanValue();
    }

    /**
     * When imageClickAction is null the NullPointerException is caught and null is returned; when
     * the object exists but lacks action_id, optString returns "".
     */
    public String getImageClickActionId() {
        try {
            return imageClickAction.optString("action_id");
        } catch (NullPointerException e) {
            return null;
        }
    }

    public String getImageClickActionType() {
        try {
            return imageClickAction.optString("action_type");
        } catch (NullPointerException e) {
            return null;
        }
    }

    public String getImageClickActionArg() {
        try {
            return imageClickAction.optString("action_arg");
        } catch (NullPointerException e) {
            return null;
        }
    }

    public String getTitleText() {
        return titleText;
    }

    public String getTitleTextColor() {
        return titleTextColor;
    }

    public String getBodyText() {
        return bodyText;
    }

    public String getBodyTextColor() {
        return bodyTextColor;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public String getBgColor() {
        return bgColor;
    }

    public String getOverlayColor() {
        return overlayColor;
    }

    public int getNumberOfButtons() {
        return numberOfButtons;
    }

    /**
     * getJSONObject and getString throw for a bad index, a missing key or a null array, unlike the
     * opt variants, so all these cases take Attempt's failure path and end at orElse(null).
     */
    public String getButtonId(int index) {
        return Attempt.of(() -> buttonArray.getJSONObject(index))
                .map(buttonJSON -> buttonJSON.getString("button_id"))
                .orElse(null);
    }

    public String getButtonText(int index) {
        return Attempt.of(() -> buttonArray.getJSONObject(index))
                .map(buttonJSON -> buttonJSON.getString("text"))
                .orElse(null);
    }

    /**
     * Needs two levels, the button and then its click_action; a button without click_action yields
     * null just as a bad index does.
     */
    public String getButtonActionID(int index) {
        return Attempt.of(() -> buttonArray.getJSONObject(index))
                .map(buttonJSON -> buttonJSON.getJSONObject("click_action"))
                .map(buttonClickAction -> buttonClickAction.getString("action_id"))
                .orElse(null);
    }

    public String getButtonActionType(int index) {
        return Attempt.of(() -> buttonArray.getJSONObject(index))
                .map(buttonJSON -> buttonJSON.getJSONObject("click_action"))
                .map(buttonClickAction -> buttonClickAction.getString("action_type"))
                .orElse(null);
    }

    public String getButtonActionArgument(int index) {
        return Attempt.of(() -> buttonArray.getJSONObject(index))
                .map(buttonJSON -> buttonJSON.getJSONObject("click_action"))
                .map(buttonClickAction -> buttonClickAction.getString("action_arg"))
                .orElse(null);
    }

    /**
     * Falls back to black when the lookup fails, so a button with no text_color, or an index of 5
     * on a two-button array, gives "#000000".
     */
    public String getButtonTextColor(int index) {
        OptionalValue<String> textColor = Attempt.of(() -> buttonArray.getJSONObject(index))
                .map(buttonJSON -> buttonJSON.getString("text_color"));
        String color = "#000000";
        if (textColor.isPresent()) {
            color = textColor.value;
        }
        return color;
    }

    /**
     * Same pattern as the text color, but the fallback is white "#FFFFFF".
     */
    public String getButtonBackgroundColor(int index) {
        OptionalValue<String> backgroundColor = Attempt.of(() -> buttonArray.getJSONObject(index))
                .map(buttonJSON -> buttonJSON.getString("bg_color"));
        String color = "#FFFFFF";
        if (backgroundColor.isPresent()) {
            color = backgroundColor.value;
        }
        return color;
    }

    /**
     * Falls back to black "#000000" when border_color or the button is missing.
     */
    public String getButtonBoarderColor(int index) {
        OptionalValue<String> borderColor = Attempt.of(() -> buttonArray.getJSONObject(index))
                .map(buttonJSON -> buttonJSON.getString("border_color"));
        String color = "#000000";
        if (borderColor.isPresent()) {
            color = borderColor.value;
        }
        return color;
    }

    public String getDefaultCloseButtonColor() {
        return defaultCloseButtonColor;
    }

    public String getDefaultCloseButtonBgColor() {
        return defaultCloseButtonBgColor;
    }

    /**
     * optString returns "" for a missing align key, so null comes back only when the sticky option
     * object itself is null.
     */
    public String getStickyBannerAlign() {
        return Attempt.of(() -> stickyBannerClickOption.optString("align"))
                .orElse(null);
    }

    /**
     * Catches the JSON and null-pointer failures separately, but both give null: for a missing
     * click_action, a missing action_id or a null option object.
     */
    public String getStickBannerClickActionActionID() {
        try {
            return stickyBannerClickOption.getJSONObject("click_action").getString("action_id");
        } catch (JSONException e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }
    }

    public String getStickBannerClickActionActionType() {
        return Attempt.of(() -> stickyBannerClickOption.getJSONObject("click_action"))
                .map(buttonClickAction -> buttonClickAction.getString("action_type"))
                .orElse(null);
    }

    public String getStickBannerClickOptionActionArg() {
        return Attempt.of(() -> stickyBannerClickOption.getJSONObject("click_action"))
                .map(buttonClickAction -> buttonClickAction.getString("action_arg"))
                .orElse(null);
    }

    /**
     * Uses getString, unlike getStickyBannerAlign, so a missing align key returns null here
     * instead of "".
     */
    public String getScrollableImageOptionAlign() {
        return Attempt.of(() -> scrollableImageOption.getString("align"))
                .orElse(null);
    }

    public void setIsPortraitImageDownloaded(Boolean isPortraitImageDownloaded) {
        this.isPortraitImageDownloaded = isPortraitImageDownloaded;
    }


    public void setLandscapeImage(Bitmap landscapeImage) {
        this.landscapeImage = landscapeImage;
    }

    public void setIsLandscapeImageDownloaded(Boolean isLandscapeImageDownloaded) {
        this.isLandscapeImageDownloaded = isLandscapeImageDownloaded;
    }

    /**
     * Invalid JSON clears the field to null rather than keeping the previous action.
     */
    public void setImageClickAction(String imageClickAction) {
        try {
            this.imageClickAction = new JSONObject(imageClickAction);
        } catch (JSONException e) {
            this.imageClickAction = null;
        }
    }

    @Override
    public String toString() {
        // Includes every field, the bitmaps and full JSON contents among them, so the output can
        // be long.
        return "DfnInAppMessage{" +
                "campaignId='" + campaignId + '\'' +
                ", type='" + type + '\'' +
                ", layout='" + layout + '\'' +
                ", bgColor='" + bgColor + '\'' +
                ", overlayColor='" + overlayColor + '\'' +
                ", titleText='" + titleText + '\'' +
                ", titleTextColor='" + titleTextColor + '\'' +
                ", bodyText='" + bodyText + '\'' +
                ", bodyTextColor='" + bodyTextColor + '\'' +
                ", textAlign='" + textAlign + '\'' +
                ", defaultCloseButtonColor='" + defaultCloseButtonColor + '\'' +
                ", defaultCloseButtonBgColor='" + defaultCloseButtonBgColor + '\'' +
                ", stickyBannerClickOption=" + stickyBannerClickOption +
                ", scrollableImageOption=" + scrollableImageOption +
                ", numberOfButtons=" + numberOfButtons +
                ", buttonArray=" + buttonArray +
                ", blackColor='" + blackColor + '\'' +
                ", whiteColor='" + whiteColor + '\'' +
                ", portraitImage=" + portraitImage +
                ", portraitImageURL='" + portraitImageURL + '\'' +
                ", isPortraitImageDownloaded=" + isPortraitImageDownloaded +
                ", landscapeImage=" + landscapeImage +
                ", landscapeImageURL='" + landscapeImageURL + '\'' +
                ", isLandscapeImageDownloaded=" + isLandscapeImageDownloaded +
                ", imageClickAction=" + imageClickAction +
                ", startDateTime=" + startDateTime +
                ", endDateTime=" + endDateTime +
                ", extAttr=" + extAttr +
                ", growthEventParam=" + growthEventParam +
                ", triggers=" + triggers +
                '}';
    }
}
