/*
 * Installs a meta-data Bundle in Robolectric's package info, then checks how getServerMode,
 * getRegion and setServerMode read it to choose the SDK's endpoint URLs. Mode 1 uses QA hosts
 * under the given region. Mode 2 without a region uses stage hosts under ap2. No mode uses the
 * live hosts and the prod config path.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import api.Endpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerModeTest {

    @Test
    public void theManifestsModeAndRegionChooseTheUrlSet() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        // The package info keeps this same Bundle, so the later puts and removes are seen by each
        // later read.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        metaData.putInt("SelvedexServerMode", 1);
        metaData.putString("DfnRegion", "ap1");
        assertEquals(1, CoreWrapper.getServerMode(app));
        assertEquals("ap1", CoreWrapper.getRegion(app));
        // setServerMode writes the chosen set into the static Endpoints fields.
        CoreWrapper.setServerMode(app);
        assertEquals("https://ap1.event-qa.analytics.example/api/v6/event/bulk/%s", Endpoints.bulkEventUrl);
        assertEquals("https://static.tracker.example/dev/sdk.config/%s/config.json", Endpoints.sdkConfigUrl);

        metaData.putInt("SelvedexServerMode", 2);
        metaData.remove("DfnRegion");
        CoreWrapper.setServerMode(app);
        // With the region removed, ap2 appears in the stage URL.
        assertEquals("https://ap2.event-stage.analytics.example/api/v6/deferred-deeplink/%s", Endpoints.deferredDeeplinkUrl);
        assertEquals("https://gdpr.tracker.example/api/opengdpr_requests", Endpoints.gdprRequestUrl);

        // no mode: the live hosts
        metaData.remove("SelvedexServerMode");
        CoreWrapper.setServerMode(app);
        assertEquals("https://ap2.event.analytics.example/api/v6/drworks/%s", Endpoints.deleteRestartUrl);
        assertEquals("https://web-api.ap2.gf.analytics.example/api/v6/ActionHistory/List", Endpoints.actionHistoryListUrl);
        // Every Endpoints field is rewritten on each call, so the prod config path replaces the
        // dev one set for mode 1.
        assertEquals("https://static.tracker.example/prod/sdk.config/%s/config.json", Endpoints.sdkConfigUrl);
    }
}
