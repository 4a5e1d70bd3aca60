/*
 * Builds an InAppMessageRequest. The stored fetch mode decides whether the user ID is attached,
 * and DeviceInfoProvider supplies the common block. The stored checksum and a fixed table of
 * supported layouts per message kind go along with the caller's ids.
 */
package payload;

import app.selvedex.repository.DataRegistry;
import app.event.DeviceInfoCollector;
import app.tracking.Attempt;
import app.tracking.UserPropertyStore;

import android.content.Context;

import data.DataKey;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.Services;
import io.selvedex.sdk.domain.model.DfnInAppMessageFetchMode;
import io.selvedex.sdk.domain.model.InAppMessageRequest;
import io.selvedex.sdk.domain.model.RequestCommon;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class InAppMessageFetchProvider {

    public final DataRegistry store;
    public final Context context;
    public final DeviceInfoCollector deviceInfoCollector;
    public final Services components;
    public final JSONArray ids;

    public InAppMessageFetchProvider(DataRegistry store,
                                     Context context,
                                     DeviceInfoCollector deviceInfoCollector,
                                     Services components,
                                     JSONArray ids) {
        this.store = store;
        this.context = context;
        this.deviceInfoCollector = deviceInfoCollector;
        this.components = components;
        this.ids = ids;
    }

    public static String extractUserId(UserPropertyStore userPropertyStore) {
        return (String) userPropertyStore.properties.get("user_id");
    }

    public InAppMessageRequest build() {
        // An unset mode reads as -1 before conversion; only a result of USER_ID attaches a user
        // ID, and any other leaves it null.
        DfnInAppMessageFetchMode mode = DfnInAppMessageFetchMode.fromInteger(store.getInt(DataKey.INT_IN_APP_MESSAGE_FETCH_MODE_VALUE, -1));
        String userId = null;

        if (mode == DfnInAppMessageFetchMode.USER_ID) {
            // The string: tag is stripped, e.g. string:u42 becomes u42; the chain ends in null
            // through orElse.
            userId = Attempt.of(components::getUserPropertyStore)
                    .map(InAppMessageFetchProvider::extractUserId)
                    .map(it -> it.replace("string:", ""))
                    .orElse(null);
        }

        RequestCommon requestCommon =
                new DeviceInfoProvider(store, context, deviceInfoCollector).build();

        // Defaults to an empty string rather than null, so the request always carries some
        // checksum value.
        final String checksum = store.getString(DataKey.STRING_IN_APP_MESSAGE_CHECKSUM, "");

        JSONObject layoutsData = new JSONObject();

        // The table lists the layouts accepted for each message kind: three for full_screen, three
        // for modal, one for sticky_banner.
        JSONArray full_screen = new JSONArray();
        full_screen.put("image");
        full_screen.put("image_and_text");
        full_screen.put("scrollable_image");
        JSONArray modal = new JSONArray();
        modal.put("image");
        modal.put("image_and_text");
        modal.put("text");
        JSONArray sticky_banner = new JSONArray();
        sticky_banner.put("image_and_text");

        try {
            layoutsData.put("full_screen", full_screen);
            layoutsData.put("modal", modal);
            layoutsData.put("sticky_banner", sticky_banner);
        } catch (Exception e) {
            // A failed put is logged and the request goes out with whatever layouts were added.
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }

        return new InAppMessageRequest(
                requestCommon,
                checksum,
                userId,
                ids,
                layoutsData
        );
    }
}
