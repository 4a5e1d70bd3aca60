/*
 * Collects the SDK's remote endpoints and property key lists as static fields. Derived URLs are
 * built by joining a base field with a path, and templates containing %s placeholders take one or
 * two values each.
 */
package api;

import java.util.Arrays;
import java.util.List;

public class Endpoints {
    //Base Key List
    public static final List<String> userPropertyKeys = Arrays.asList("age", "gender", "user_id", "user_id_hash");
    public static final List<String> prefixedPropertyKeys = Arrays.asList("kakao_id");
    // SDK Endpoints
    public static String sdkConfigUrl = "https://static.analytics.example/prod/sdk.config/%s/config.json";

    public static String inAppCampaignsUrl = "https://iam-api.gf.analytics.example/api/v6/inappmessage/campaigns/get";

    public static String eventBaseUrl = "https://ap2.event.tracking.example";

    /**
     * The joining happens once at class initialization, so a later assignment to eventBaseUrl
     * leaves these three URLs unchanged.
     */
    public static String deferredDeeplinkUrl = eventBaseUrl + "/api/v6/deferred-deeplink/%s";
    public static String bulkEventUrl = eventBaseUrl + "/api/v6/event/bulk/%s";
    public static String deleteRestartUrl = eventBaseUrl + "/api/v6/drworks/%s";

    // GDPR Endpoints
    public static String gdprBaseUrl = "https://gdpr.analytics.example";

    public static String gdprRequestUrl = gdprBaseUrl + "/api/opengdpr_requests";

    // Web API Endpoints
    public static String webApiBaseUrl = "https://web-api.ap2.gf.tracking.example";
    public static String actionHistoryListUrl = webApiBaseUrl + "/api/v6/ActionHistory/List";
    public static String actionHistoryDeviceUrl = webApiBaseUrl + "/api/v6/actionhistory/%s/device/%s";
    public static String actionHistoryUserUrl = webApiBaseUrl + "/api/v6/actionhistory/%s/user/%s";

}
