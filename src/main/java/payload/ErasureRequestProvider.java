/*
 * Builds an erasure SubjectRequest for the device's stored ADID, tagged with the stored app key in
 * an extension block. Each call gets a fresh random UUID and the current UTC time; the version 1.0
 * and an empty string fill the remaining fixed fields.
 */
package payload;

import app.selvedex.repository.DataRegistry;

import data.DataKey;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.SubjectRequest;
import io.selvedex.sdk.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErasureRequestProvider {

    public DataRegistry store;

    public ErasureRequestProvider(DataRegistry store) {
        this.store = store;
    }

    public SubjectRequest build() {
        final String APP_KEY = store.getString(DataKey.STRING_APPKEY, null);
        final String ADID = store.getString(DataKey.STRING_ADID, null);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The US locale keeps the digits ASCII, and the GMT zone makes the literal trailing Z true
        // for the formatted time.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        String requestDate = sdf.format(new Date());

        JSONArray identities = new JSONArray();
        JSONObject identity = new JSONObject();
        JSONObject extensions = new JSONObject();
        JSONObject extensionDetail = new JSONObject();

        try {
            identity.put("identity_type", "android_advertising_id");
            // org.json removes a key put with plain Java null, which matters here because the ADID
            // may be null.
            identity.put("identity_value", CommonUtils.replaceWithJSONNull(ADID));
            identity.put("identity_format", "raw");
            identities.put(identity);

            // APP_KEY is put directly, so a null app key leaves appkey out of the extension.
            extensionDetail.put("appkey", APP_KEY);
            extensionDetail.put("type", "remaster");

            extensions.put("gdpr.selvedex.io", extensionDetail);

        } catch (JSONException e) {
            // After a JSONException the partly filled objects are still sent in the request.
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }

        return new SubjectRequest(
                UUID.randomUUID().toString(),
                "erasure",
                requestDate,
                identities,
                "1.0",
                "",
                extensions);
    }


}
