/*
 * Runs the SDK the way a host app would. onCreate rewrites every endpoint URL to the server named
 * in the launching intent, then starts the controller and initializes it with the fixed app and
 * secret keys. onResume and onPause pass the lifecycle on to CoreWrapper, and each resume also
 * reports one custom event. The URL rewrite comes first in onCreate, before the SDK is started or
 * initialized.
 */
package io.selvedex.example;

import android.app.Activity;
import android.os.Bundle;

import api.Endpoints;

import io.selvedex.sdk.configuration.CoreWrapper;

/**
 * The example host app: it points the SDK's URLs at the server it is given, starts the SDK, and
 * reports its lifecycle and one event as an app would.
 */
public class ExampleActivity extends Activity {
    /**
     * Intent extra key that carries the server's base URL, including its scheme and any port.
     */
    public static final String EXTRA_SERVER = "server";
    public static final String APP_KEY = "exampleAppKey000000001";
    public static final String SECRET_KEY = "exampleSecretKey000001";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives a null server, and string concatenation then builds URLs that
        // begin with the text "null".
        pointEndpointsAt(getIntent().getStringExtra(EXTRA_SERVER));

        CoreWrapper.startController(getApplicationContext());
        CoreWrapper.initialize(getApplicationContext(), APP_KEY, SECRET_KEY);
    }

    /** Points every URL the SDK calls at the server, keeping the paths. */
    public static void pointEndpointsAt(String server) {
        // Only the base in front of each path changes. The %s placeholders are left in for the SDK
        // to format later.
        Endpoints.sdkConfigUrl = server + "/prod/sdk.config/%s/config.json";
        Endpoints.inAppCampaignsUrl = server + "/api/v6/inappmessage/campaigns/get";
        Endpoints.bulkEventUrl = server + "/api/v6/event/bulk/%s";
        Endpoints.deferredDeeplinkUrl = server + "/api/v6/deferred-deeplink/%s";
        Endpoints.deleteRestartUrl = server + "/api/v6/drworks/%s";
        Endpoints.gdprRequestUrl = server + "/api/opengdpr_requests";
        Endpoints.actionHistoryListUrl = server + "/api/v6/ActionHistory/List";
        Endpoints.actionHistoryDeviceUrl = server + "/api/v6/actionhistory/%s/device/%s";
        Endpoints.actionHistoryUserUrl = server + "/api/v6/actionhistory/%s/user/%s";
    }

    @Override
    protected void onResume() {
        super.onResume();
        CoreWrapper.onResume(this);
        CoreWrapper.event("example_opened");
    }

    @Override
    protected void onPause() {
        // The SDK is told about the pause before the superclass call, the reverse of the order in
        // onResume.
        CoreWrapper.onPause();
        super.onPause();
    }
}
