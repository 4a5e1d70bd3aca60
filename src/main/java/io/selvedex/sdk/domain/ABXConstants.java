/*
 * Shared string keys and limits for push payloads and growth events. ActionContent reads and
 * writes its push fields under the PUSH_REMOTE_KEY names, and DfnGrowthEventParam writes its
 * output under the GROWTH_EVENT_KEY names. These are compile-time constants, so changing one
 * changes both how those models parse and how they serialize.
 */
package io.selvedex.sdk.domain;

public class ABXConstants {

    public static final String LOGTAG = "abxrm";
    public static final int MAX_KEY_LENGTH = 50;

    public static final String PUSH_NOTIFICATION_CHANNEL_ID = "com.igaworks.v2.core.pushservice";
    public static final String PUSH_REMOTE_FCM_KEY = "abx:gf:fcm";

    /**
     * ActionContent reads deep_link_json as a nested object and deep_link_url as a string.
     */
    public static final String PUSH_REMOTE_KEY_DEEPLINKJSON = "deep_link_json";
    public static final String PUSH_REMOTE_KEY_DEEPLINKURL = "deep_link_url";

    public static final String PUSH_REMOTE_KEY_ALERT = "alert";
    public static final String PUSH_REMOTE_KEY_CUSTOM_ALERT = "custom_alert";
    public static final String PUSH_REMOTE_KEY_TITLE = "title";
    public static final String PUSH_REMOTE_KEY_BODY = "body";

    public static final String PUSH_REMOTE_KEY_SUMMARY_TEXT = "summary_text";
    public static final String PUSH_REMOTE_KEY_BIG_TITLE = "big_text_title";
    public static final String PUSH_REMOTE_KEY_BIG_BODY = "big_text_body";

    /**
     * DfnGrowthEventParam.getJson writes under these four keys, and writes the revision key only
     * when the revision is not -1.
     */
    public static final String GROWTH_EVENT_KEY_CAMPAIGN_ID = "abx:gf:campaign_id";
    public static final String GROWTH_EVENT_KEY_CYCLE_TIME = "abx:gf:cycle_time";
    public static final String GROWTH_EVENT_KEY_STEP_ID = "abx:gf:step_id";
    public static final String GROWTH_EVENT_KEY_CAMPAIGN_REVISION_NO = "abx:gf:campaign_revision_no";

    /**
     * ActionContent reads this key with optLong, so a missing value becomes 0.
     */
    public static final String PUSH_REMOTE_KEY_NOTIFICATION_ID = "notification_id";
    public static final String PUSH_REMOTE_KEY_PUSH_IMAGE = "img";
    public static final String PUSH_REMOTE_KEY_PUSH_LARGE_ICON = "large_icon";
    public static final String PUSH_REMOTE_KEY_PUSH_ALWAYS_SHOWN = "gen_while_run";
    public static final String PUSH_REMOTE_KEY_PUSH_GEN_SOUND = "gen_sound";
    public static final String PUSH_REMOTE_KEY_PUSH_GEN_VIBE = "gen_vibe";
    public static final String PUSH_REMOTE_KEY_PUSH_BUTTONS = "buttons";
    public static final String PUSH_REMOTE_KEY_PUSH_BUTTON1 = "button1";
    public static final String PUSH_REMOTE_KEY_PUSH_BUTTON2 = "button2";

    public static final String PUSH_REMOTE_DATA = "remote_push_data";
}
