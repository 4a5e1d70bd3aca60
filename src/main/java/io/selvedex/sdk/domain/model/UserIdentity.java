/*
 * Holds the identifiers and push settings for a user or device and writes them as a JSON object.
 * RequestCommon nests this output under identity. SdkEventRequest removes the igaw, opt-out,
 * device, registration and push keys from it.
 */
package io.selvedex.sdk.domain.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UserIdentity implements IDataModel {
    public String adid;
    public String gaid;
    public String uuid;
    public String idfa;
    public String idfv;
    public String igawId;
    public boolean adIdOptOut;

    public String deviceId;

    public String registrationId;
    public boolean pushEnabled;
    public boolean pushEnabledOs;

    public UserIdentity(String adid, String gaid, String uuid, String idfa, String idfv,
                        String igawId, boolean adIdOptOut, String deviceId, String registrationId,
                        boolean pushEnabled, boolean pushEnabledOs
    ) {
        // A missing adid falls back to the uuid with a uuid: prefix, so uuid abc gives adid
        // uuid:abc. If uuid is also null, string concatenation yields uuid:null, so adid is never
        // null.
        if (adid == null) {
            this.adid = "uuid:" + uuid;
        } else {
            this.adid = adid;
        }

        this.gaid = gaid;
        this.uuid = uuid;
        this.idfa = idfa;
        this.idfv = idfv;
        this.igawId = igawId;
        this.adIdOptOut = adIdOptOut;
        this.deviceId = deviceId;
        this.registrationId = registrationId;
        this.pushEnabled = pushEnabled;
        this.pushEnabledOs = pushEnabledOs;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("adid", adid);
        // The optional ids are written as explicit JSON null. uuid and igawId are put directly, so
        // a null in either one drops its key.
        json.put("gaid", gaid != null ? gaid : JSONObject.NULL);
        json.put("uuid", uuid);
        json.put("idfa", idfa != null ? idfa : JSONObject.NULL);
        json.put("idfv", idfv != null ? idfv : JSONObject.NULL);
        json.put("igaw_id", igawId);
        json.put("ad_id_opt_out", adIdOptOut);
        json.put("device_id", this.deviceId != null ? this.deviceId : JSONObject.NULL);
        json.put("registration_id", this.registrationId != null ? this.registrationId : JSONObject.NULL);
        json.put("is_push_enable", this.pushEnabled);
        json.put("is_push_enable_os", this.pushEnabledOs);
        return json;
    }
}
