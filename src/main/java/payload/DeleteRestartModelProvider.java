/*
 * Builds an SdkEventRequest for the given user ID and event type, taking its collaborators from
 * the ServiceLocator. build first refreshes collected data and device info, then packs the stored
 * identifiers into a UserIdentity. For an INITIALIZE event it also creates a synthetic first
 * event. It writes that event's time and ID into the registry and embeds the common block and
 * event payload in the request. Every other event type sends an empty event object and no
 * first-open time.
 */
package payload;

import app.selvedex.repository.DataRegistry;
import app.event.CollectorTask;
import app.event.DeviceInfoCollector;
import app.tracking.StateSource;

import android.content.Context;

import data.DataItem;
import data.DataKey;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.Services;
import io.selvedex.sdk.component.ServiceLocator;
import io.selvedex.sdk.domain.model.RequestCommon;
import io.selvedex.sdk.domain.model.SdkEventRequest;
import io.selvedex.sdk.domain.model.UserIdentity;
import io.selvedex.sdk.domain.model.UserSessionState;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import event.EventRecord;

public class DeleteRestartModelProvider {
    public DataRegistry store;
    public Context context;
    public String userId;
    public SdkEventRequest.EventType eventType;
    public DeviceInfoCollector deviceInfoCollector;
    public CollectorTask collectorTask;

    public DeleteRestartModelProvider(Services components, String userId, SdkEventRequest.EventType eventType){
        try {
            // The cast assumes the Services passed in is a ServiceLocator. If a getter throws
            // NotInitializedException, the error is logged and the remaining fields keep their
            // null defaults.
            ServiceLocator locator = (ServiceLocator) components;

            context = locator.getContext();
            deviceInfoCollector = locator.getDeviceInfoCollector();
            collectorTask = locator.getCollectorTask();
            store = locator.getDataRegistry();

        } catch (Services.NotInitializedException e) {
            AbxLog.e("DeleteRestartModelProvider:: ComponentsCanNotCreateException!", true);
        }

        this.userId = userId;
        this.eventType = eventType;
    }

    public SdkEventRequest build() {
        // Both collectors run before any registry read below, so the identifiers read next are
        // current.
        collectorTask.collect();
        deviceInfoCollector.collectDeviceInfo();

        final String adid = store.getString(DataKey.STRING_ADID, null);
        final String gaid = store.getString(DataKey.STRING_GAID, null);
        final String uuid = store.getString(DataKey.STRING_UUID, null);
        final String idfa = store.getString(DataKey.STRING_IDFA, null);
        final String idfv = store.getString(DataKey.STRING_IDFV, null);
        final String igaw_id = store.getString(DataKey.STRING_IGAW_ID, null);
        final boolean ad_id_opt_out = store.getBooleanOr(DataKey.BOOLEAN_AD_ID_OPT_OUT, false);
        final String dev_id = store.getString(DataKey.STRING_DEVICE_ID, null);
        final String regi_id = store.getString(DataKey.STRING_REGISTRATION_ID, null);
        final boolean isPushAllow = store.getBooleanOr(DataKey.BOOLEAN_IS_PUSH_ENABLE, false);
        // Unlike DeviceInfoProvider, this path does not query notification state; the identity
        // here always reports false.
        final boolean isNotifyEnable = false;
        final String app_key = store.getString(DataKey.STRING_APPKEY, null);

        UserIdentity userIdentity = new UserIdentity(
                adid,
                gaid,
                uuid,
                idfa,
                idfv,
                igaw_id,
                ad_id_opt_out,
                dev_id,
                regi_id,
                isPushAllow,
                isNotifyEnable);

        String firstOpenDatetime = null;
        JSONObject evtObject = new JSONObject();

        if(eventType == SdkEventRequest.EventType.INITIALIZE) {
            // create First Event Start
            try {
                // One timestamp drives both the stored datetime string and the event ID, so
                // STRING_INIT_RESTART_EVENT_DATETIME and the ID describe the same instant.
                final long EventTime = System.currentTimeMillis();
                final String StrEventTime = CommonUtils.getCurrentUTCInDBFormat(EventTime);
                
                final String EventId = CommonUtils.randomUUIDWithCurrentTime(EventTime);

                // add First Time
                store.update(new DataItem(DataKey.STRING_INIT_RESTART_EVENT_DATETIME,
                        StrEventTime, 5, DeleteRestartModelProvider.class.getName(), true));

                // The same EventId is stored as last first-open ID, last open ID and, after the
                // payload is built, previous ID. A later event therefore links back to this one.
                store.update(new DataItem(DataKey.STRING_LAST_FIRSTOPEN_ID, EventId,
                        5, DeleteRestartModelProvider.class.getName(), true));

                //add last open Id
                store.update(new DataItem(DataKey.STRING_LAST_OPEN_ID, EventId,
                        5, DeleteRestartModelProvider.class.getName(), true));

                // The synthetic event carries EventId and the same UTC time string;
                // EventPayloadBuilder reads its fields to fill the evt block.
                EventRecord event = new EventRecord(EventId, null, "abx", "", null, 0, 0, 1, 1, StrEventTime);
                RequestCommon requestCommon = new DeviceInfoProvider(store, context, deviceInfoCollector).build();
                StateSource stateSource = new StateSource.DefaultStateSource();
                // The event field must be assigned before build, because build dereferences it.
                EventPayloadBuilder eventPayloadBuilder = new EventPayloadBuilder(stateSource, store);

                //Tracking
                eventPayloadBuilder.event = event;

                // build runs while STRING_PREV_ID still holds the older ID, so this payload's
                // previous ID points at the event before it. The new ID is stored as previous only
                // afterwards.
                UserSessionState userSessionState = eventPayloadBuilder.build();

                evtObject.put("common", requestCommon.getJson());
                evtObject.put("evt",userSessionState.getJson());

                //set PrevID
                store.update(new DataItem(DataKey.STRING_PREV_ID, EventId,
                        5, DeleteRestartModelProvider.class.getName(), true));

                firstOpenDatetime = StrEventTime;

                // Only this path passes firstOpenDatetime to the request.
                return new SdkEventRequest(userIdentity, userId, eventType, firstOpenDatetime, evtObject, app_key);

            }catch (JSONException e){
                // The registry updates made before the failure stay in place. Control falls
                // through to the request without a first-open time, possibly with a partly filled
                // evtObject.
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
        }

        // Non-INITIALIZE types reach here with the still-empty evtObject.
        return new SdkEventRequest(userIdentity, userId, eventType, evtObject, app_key);
    }
}
