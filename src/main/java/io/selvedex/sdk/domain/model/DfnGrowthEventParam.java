/*
 * Growth scenario tags attached to events. fromJSON pulls them from the growth_scenario object of
 * a config JSON string, where the keys use underscores. getJson writes them back under the
 * colon-separated ABXConstants keys, and toString returns that same JSON text.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.ABXConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class DfnGrowthEventParam implements IDataModel {


    public final String campaignId;
    public final int campaignRevisionNo; // -1 일때 사용 안함
    public final String stepId;
    public final String cycleTime;


    public DfnGrowthEventParam(String campaignId, int campaignRevisionNo, String stepId, String cycleTime) {
        this.campaignId = campaignId;
        this.campaignRevisionNo = campaignRevisionNo;
        this.stepId = stepId;
        this.cycleTime = cycleTime;
    }

    /**
     * Returns null on any exception, such as unparsable text or a missing or non-object
     * growth_scenario. For example,
     * {"growth_scenario":{"abx_gf_campaign_id":"c1","abx_gf_step_id":""}} gives campaignId c1,
     * revision -1, and null stepId and cycleTime.
     */
    public static DfnGrowthEventParam fromJSON(String extConfig) {

        try {
            JSONObject extConfigGrowth = new JSONObject(extConfig);
            JSONObject growth_scenario = extConfigGrowth.getJSONObject("growth_scenario");

            // Unlike the step and cycle fields, a missing campaign id stays an empty string rather
            // than null.
            String campaignId = growth_scenario.optString("abx_gf_campaign_id");
            int campaignRevisionNo = growth_scenario.optInt("abx_gf_campaign_revision_no", -1);

            String stepId;
            // An empty step id becomes null, so getJson leaves its key out.
            if (growth_scenario.optString("abx_gf_step_id").equals("")) {
                stepId = null;
            } else {
                stepId = growth_scenario.optString("abx_gf_step_id");
            }

            String cycleTime;
            if (growth_scenario.optString("abx_gf_cycle_time").equals("")) {
                cycleTime = null;
            } else {
                cycleTime = growth_scenario.optString("abx_gf_cycle_time");
            }

            return new DfnGrowthEventParam(campaignId, campaignRevisionNo, stepId, cycleTime);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject growthEventParamJson = new JSONObject();
        growthEventParamJson.put(ABXConstants.GROWTH_EVENT_KEY_CAMPAIGN_ID, campaignId);
        growthEventParamJson.put(ABXConstants.GROWTH_EVENT_KEY_CYCLE_TIME, cycleTime);
        growthEventParamJson.put(ABXConstants.GROWTH_EVENT_KEY_STEP_ID, stepId);

        // Traced with the fromJSON example, the output holds only the campaign id key. The null
        // step id and cycle time puts remove their keys, and -1 skips the revision.
        if (campaignRevisionNo != -1) {
            growthEventParamJson.put(ABXConstants.GROWTH_EVENT_KEY_CAMPAIGN_REVISION_NO, campaignRevisionNo);
        }

        return growthEventParamJson;
    }

    @Override
    public String toString() {
        try {
            return getJson().toString();
        } catch (JSONException e) {
            // A serialization failure yields an empty string instead of throwing.
            return "";
        }
    }
}
