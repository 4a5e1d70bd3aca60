/*
 * Builds the request for in-app message campaigns. getJson places the common block beside an
 * in_app_message object that holds the checksum, user id, required campaign ids and supported
 * layout. getId returns the fixed Endpoints.inAppCampaignsUrl.
 */
package io.selvedex.sdk.domain.model;

import api.Endpoints;

import event.IdentifiedModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppMessageRequest implements IdentifiedModel {

    /**
     * Typed as the general IDataModel, so any serializable model can serve as the common block. It
     * must be non-null, because getJson calls it directly.
     */
    public final IDataModel common;
    public final String checksum;
    public final String userId;
    public final JSONArray requiredCampaignIds;
    public final JSONObject supportedLayout;

    public InAppMessageRequest(
            IDataModel common, String checksum, String userId,
            JSONArray requiredCampaignIds, JSONObject supportedLayout) {

        this.common = common;
        this.checksum = checksum;
        this.userId = userId;
        this.requiredCampaignIds = requiredCampaignIds;
        this.supportedLayout = supportedLayout;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject inAppMessage = new JSONObject();

        // The three optional values become explicit JSON null, so their keys are always present.
        // checksum is put directly, so a null checksum is omitted by org.json.
        inAppMessage.put("checksum", checksum)
                .put("user_id", userId != null ? userId : JSONObject.NULL)
                .put("required_campaign_ids", requiredCampaignIds != null ? requiredCampaignIds : JSONObject.NULL)
                .put("supported_layout", supportedLayout != null ? supportedLayout : JSONObject.NULL);

        json.put("common", common.getJson());
        json.put("in_app_message", inAppMessage);

        return json;
    }

    @Override
    public String getId() {
        return Endpoints.inAppCampaignsUrl;
    }
}
