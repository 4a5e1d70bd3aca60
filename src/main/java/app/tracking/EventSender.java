/*
 * Sends one batch of queued events to the server and decides whether the batch is requeued. send
 * checks the batch, the network and the forget-me state, then builds a request from common device
 * data plus each event's JSON and executes it through the API client. The callback must be a
 * PackageSendCallback: success adds the batch id to its queue's package ids, while no network,
 * forget-me or a failed response hands the batch back through requeuePackage.
 */
package app.tracking;

import android.content.Context;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.EventBatchRequest;
import io.selvedex.sdk.domain.model.RequestCommon;
import io.selvedex.sdk.domain.model.UserSessionState;

import app.selvedex.repository.DataRegistry;
import app.deeplink.DeeplinkUtils;
import app.event.DeviceInfoCollector;
import net.ApiClient;
import net.RequestBuilder;
import event.EventBatch;
import payload.DeviceInfoProvider;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventSender implements EventSender2 {

    public DataRegistry registry;
    public Context context;
    public DeviceInfoCollector deviceInfoCollector;

    public EventSender(DataRegistry registry, Context context, DeviceInfoCollector deviceInfoCollector) {
        this.registry = registry;
        this.context = context;
        this.deviceInfoCollector = deviceInfoCollector;
    }

    @Override
    public void send(EventBatch batch, SendCallback callback) {
        // A null batch or event list is dropped without notifying the callback, so it is neither
        // recorded nor requeued.
        if (batch == null || batch.events == null) {
            AbxLog.d("Invalid eventPackage!", true);
            return;
        }

        if (DeeplinkUtils.isNetworkConnected(this.context) == false) {
            AbxLog.e("Fail to sending event. You are not connected to the network.", true);
            ((PackageSendCallback)callback).requeuePackage(batch);
            return;
        }

        if (DeeplinkUtils.handleGdprForgetMe(registry, () -> {})) {
            AbxLog.d("GdprForgetMe is true", true);
            ((PackageSendCallback)callback).requeuePackage(batch);
            return;
        }

        RequestCommon common = new DeviceInfoProvider(registry, context, deviceInfoCollector).build();
        JSONArray array = new JSONArray();
        for (Iterator<UserSessionState> it = batch.events.iterator(); it.hasNext(); ) {
            UserSessionState event = it.next();
            // Null events and events whose JSON fails are left out; the rest of the batch is still
            // sent.
            if (event != null) {
                try {
                    array.put(event.getJson());
                } catch (JSONException ex) {
                    AbxLog.e(Arrays.toString(ex.getStackTrace()), true);
                }
            }
        }
        JSONObject json = null;
        try {
            // If the common data cannot be serialized, the request is built with a null header
            // object.
            json = common.getJson();
        } catch (JSONException ex) {
            AbxLog.e(Arrays.toString(ex.getStackTrace()), true);
        }
        EventBatchRequest request = new EventBatchRequest(json, array, common.appKey);

        // The listener runs after the API call and captures batch and callback, so the outcome is
        // reported against this batch.
        ApiClient client = new ApiClient(new ApiClient.DeferredDeeplinkListener() {
            @Override
            public void onSuccess(String response, int responseCode) {
                ((PackageSendCallback) callback).packageQueue.packageIds.add(batch.batchId);
                AbxLog.d("Sending event is complete. responseCode : " + responseCode + ", responseString : " + response, true);
            }

            @Override
            public void onFailure(int responseCode ) {
                ((PackageSendCallback) callback).requeuePackage(batch);
                AbxLog.d("Sending event is failed. responseCode : " + responseCode, true);
            }
        });

        // If the request JSON fails here, the client is not executed and neither listener method
        // runs.
        try {
            AbxLog.d(request.getJson().toString(4), true);
            RequestBuilder builder = new RequestBuilder(registry, context);
            client.execute(builder.withBody(request));
        } catch (JSONException ex) {
            AbxLog.e("updateServer >> JSONException: " + ex.toString(), true);
            AbxLog.e(Arrays.toString(ex.getStackTrace()), true);
        }
    }

}
