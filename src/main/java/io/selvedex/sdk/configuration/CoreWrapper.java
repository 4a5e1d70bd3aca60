/*
 * Exposes static entry points that forward SDK calls to the singleton SdkController, either by
 * handing a Command and its arguments to the controller's submit or by reading and writing keyed
 * DataItem values in the controller's configStore. startController has to run first: it builds the
 * ServiceLocator, the executor and both queues, and then sets configStore, analytics and
 * abxContext. Store readers such as getPushEnable catch the NullPointerException from a missing
 * configStore, log it and return a fallback. User-property methods read the current SessionData
 * snapshot, cap the number of new keys against the S3ConfigHandler limit and pass an
 * ActionQueueBuilder to the controller. Push, pop-up and notification settings are saved under
 * fixed DataKey entries, with several booleans stored as 1 or 0 longs, and setServerMode rewrites
 * the static Endpoints URLs from manifest meta-data.
 */
package io.selvedex.sdk.configuration;

import app.selvedex.repository.DataRegistry;
import app.config.AppStateHolder;
import app.config.S3ConfigHandler;
import app.deeplink.DeeplinkUtils;
import app.sdk.session.InitializingContext;
import app.tracking.Attempt;
import app.tracking.BooleanNotifier;
import app.tracking.ActionNotifier;
import app.tracking.ObserverHub;
import app.tracking.ObserverList;
import app.tracking.ResultNotifier;
import app.tracking.SdkState;
import app.tracking.UploadScheduler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import api.Endpoints;
import api.InAppApi;

import data.DataItem;
import data.DataKey;

import event.EventRecord;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.component.ServiceLocator;
import io.selvedex.sdk.component.Services;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.ActionQueueBuilder;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.DfnInAppMessageFetchMode;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.SessionData;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields of its own. The methods reach shared state through holder singletons such as
 * SdkController.Holder.INSTANCE, looked up again on each call, so what they return depends on
 * whether startController has run.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class CoreWrapper {

    // Builds a fresh ServiceLocator bound to the given context and wires it into the singleton
    // controller. A second call replaces the component, executor and both queues with new
    // instances, and it does not shut down the previous executor.
    public static void startController(Context context) {
        ServiceLocator component = new ServiceLocator();
        component.context = context;
        final SdkController controller = SdkController.Holder.INSTANCE;
        controller.component = component;
        // The logger is set before the try block, so the catch block below can log through it even
        // when fetching a later component fails.
        controller.logger = component.getLogger();
        // A single-thread executor runs the tasks handed to it one at a time, in the order they
        // were given.
        controller.executor = Executors.newSingleThreadExecutor();
        // Both queues are ConcurrentLinkedQueue instances, so any thread can offer to them without
        // outside locking.
        controller.commandQueue = new ConcurrentLinkedQueue<>();
        controller.resumeQueue = new ConcurrentLinkedQueue<>();
        try {
            // The config store is assigned before registerObservers() and before the in-app API. If getting
            // a component fails, the fields set so far stay in place and the SDK is disabled.
            controller.configStore = component.getDataRegistry();
            controller.registerObservers();
            // The same InAppApi instance is stored as analytics and is also passed to the
            // InitializingContext, together with the component, so stopController and
            // openInAppMessage reach objects built on one API instance.
            InAppApi inAppApi = component.getInAppApi();
            controller.analytics = inAppApi;
            controller.abxContext = new InitializingContext(controller.component, inAppApi);
        } catch (Services.NotInitializedException e) {
            // Only Services.NotInitializedException is caught here; any other exception from the
            // component getters propagates to the caller of startController.
            controller.logger.onFailure(e.toString());
            controller.disableSDK("Cannot start controller.");
        }
    }

    /**
     * Stop the controller.
     */
    public static void stopController() {
        // ExecutorService.shutdown lets tasks already handed over finish but refuses new ones. The
        // field still points at the shut-down executor, so only a later startController installs a
        // working one.
        final SdkController controller = SdkController.Holder.INSTANCE;
        if (controller.executor != null) {
            controller.executor.shutdown();
        }

        // With both null checks this can run before startController, or after a start that failed
        // before analytics was set, without throwing.
        if (controller.analytics != null) {
            controller.analytics.shutdown();
        }
    }

    /**
     * @param context     current context. can also use ApplicationContext
     * @param appKey      the AppKey of the application.
     * @param secretKey   the SecretKey of the application.
     */
    public static void initialize(Context context, String appKey, String secretKey) {
        // Passes straight through to the controller's own initialize; nothing is queued or stored
        // in this class.
        final SdkController controller = SdkController.Holder.INSTANCE;
        controller.initialize(context, appKey, secretKey);
    }

    public static void gdprForgetMe() {
        final SdkController controller = SdkController.Holder.INSTANCE;
        // Hands GDPR_FORGET_ME, with no arguments, to the controller's submit; this method does no
        // storage work itself.
        controller.submit(SdkController.Command.GDPR_FORGET_ME);
    }

    /**
     * @param abxEventName event name
     */
    public static void postAbxEvent(String abxEventName) {
        final SdkController controller = SdkController.Holder.INSTANCE;
        // The in-app trigger is checked before the event is logged, with the same group and name
        // that go into the EventRecord below.
        controller.triggerInAppMessage("abx", abxEventName);

        // The record has the fixed group "abx", null parameters and 0 for both long fields.
        final EventRecord abxItem = new EventRecord(
                "abx", abxEventName, null, 0L, 0L);
        controller.logEvent(abxItem);
    }

    /**
     * @param abxEventName     event name
     * @param paramsJsonObject event parameters
     */
    public static void postAbxEvent(String abxEventName, JSONObject paramsJsonObject) {
        final SdkController controller = SdkController.Holder.INSTANCE;
        controller.triggerInAppMessage("abx", abxEventName);

        // Parameters go through getMapFromJSONObject only, without the type-prefix conversion that
        // pushEventTracking applies when a session is active.
        final EventRecord abxItem = new EventRecord(
                "abx", abxEventName, CommonUtils.getMapFromJSONObject(paramsJsonObject), 0L, 0L);
        controller.logEvent(abxItem);
    }

    public static void postSameAbxEvent(String eventName, List<JSONObject> listOfParameter) {
        final SdkController controller = SdkController.Holder.INSTANCE;
        // The trigger fires once for the name, and the whole parameter list goes into one
        // LOG_SAME_EVENT_WITH_PAGING command instead of one EventRecord per entry.
        controller.triggerInAppMessage("abx", eventName);
        controller.submit(SdkController.Command.LOG_SAME_EVENT_WITH_PAGING, eventName, listOfParameter);
    }

    /**
     * @param pUserPropertyJsonObject user properties
     */
    public static void saveUserProperty(JSONObject pUserPropertyJsonObject) {
        final SdkController controller = SdkController.Holder.INSTANCE;
        // The capped queue is built on the caller's thread against the SessionData snapshot taken
        // now, and only the finished builder is submitted. saveUserPropertyWithoutEvent builds the
        // same queue and differs only in the command.
        ActionQueueBuilder builder = buildUserProperties(pUserPropertyJsonObject);
        controller.submit(SdkController.Command.SAVE_USER_PROPERTY, builder);
    }

    /**
     * @param pUserPropertyJsonObject user properties
     */
    public static void saveUserPropertyWithoutEvent(JSONObject pUserPropertyJsonObject) {
        final SdkController controller = SdkController.Holder.INSTANCE;
        // Same capping as saveUserProperty; the only difference is the
        // SAVE_USER_PROPERTY_WITHOUT_EVENT command.
        ActionQueueBuilder builder = buildUserProperties(pUserPropertyJsonObject);
        controller.submit(SdkController.Command.SAVE_USER_PROPERTY_WITHOUT_EVENT, builder);
    }

    public static void clearUserProperties() {
        // Only keys in the snapshot read here get an UNSET action. On an empty snapshot the
        // builder stays empty and is still submitted.
        SessionData model = getCurrentUserPropertyModel();
        ActionQueueBuilder builder = new ActionQueueBuilder();
        for (Map.Entry<String, Object> entry : model.properties.entrySet()) {
            String key = entry.getKey();
            // Each UNSET action carries a null value, because only the key is needed to remove a
            // property.
            builder.queue.offer(new ActionQueueBuilder.QueuedAction(ActionQueueBuilder.ActionType.UNSET, key, null));
        }
        final SdkController controller = SdkController.Holder.INSTANCE;
        // Uses the same command as saveUserPropertyWithoutEvent, so clearing goes through the same
        // path as a plain save without an event.
        controller.submit(SdkController.Command.SAVE_USER_PROPERTY_WITHOUT_EVENT, builder);
    }

    /**
     * Saves ci properties with the "abxwalterci_" key prefix.
     *
     * @param ciPropertiesJson user ci properties
     */
    public static void saveCi(JSONObject ciPropertiesJson) {
        final SdkController controller = SdkController.Holder.INSTANCE;
        ActionQueueBuilder builder = new ActionQueueBuilder();
        SessionData model = getCurrentUserPropertyModel();
        // The parameter is reassigned from each helper's return value, so the cap check and the
        // queued values below use the truncated, type-prefixed object.
        ciPropertiesJson = CommonUtils.truncate(ciPropertiesJson);
        ciPropertiesJson = CommonUtils.parseValueWithDataType(ciPropertiesJson,
                CommonUtils.FixType.PREFIX);
        Iterator<String> keyIterator = ciPropertiesJson.keys();
        // This uses the same capping rule as buildUserProperties. The count includes properties
        // already stored, and each new prefixed key adds one.
        int propertyKeysSize = model.properties.size();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            try {
                final S3ConfigHandler config = S3ConfigHandler.Holder.INSTANCE;
                // The stored-key check and the key written both use the prefixed name, so an
                // existing ci property is still updated when the cap is reached. For example, with
                // a cap of 100 and 100 stored properties that include abxwalterci_tier, incoming
                // tier is queued but a new key region is skipped.
                boolean isNewKey = !model.properties.containsKey("abxwalterci_" + key);
                if (isNewKey && propertyKeysSize >= config.propertyMaxSize) {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + config.propertyMaxSize, true);
                    continue;
                }
                Object object = ciPropertiesJson.get(key);
                builder.enqueueSet("abxwalterci_" + key, object);
                if (isNewKey) {
                    propertyKeysSize++;
                }
            } catch (JSONException e) {
                AbxLog.e("updateLocalUserProperties Error: " + e.toString(), true);
            }
        }
        // Unlike clearUserProperties, this submits SAVE_USER_PROPERTY, the same command
        // saveUserProperty uses.
        controller.submit(SdkController.Command.SAVE_USER_PROPERTY, builder);
    }

    // Every incoming key that is not stored yet is counted on top of the properties already
    // stored. Once the total reaches propertyMaxSize, further new keys are dropped, while stored
    // keys still take their new values. For example, with a maximum of 100 and 98 stored, only the
    // first 2 new keys in iteration order are queued.
    public static ActionQueueBuilder buildUserProperties(JSONObject pUserPropertyJsonObject) {
        ActionQueueBuilder builder = new ActionQueueBuilder();
        // The snapshot is read once per call. propertyKeysSize then tracks the count this call
        // would reach, while the snapshot itself is left unchanged.
        SessionData model = getCurrentUserPropertyModel();

        // Both helpers run before any key is read, so the cap check and enqueueSet see their
        // output and not the caller's raw object.
        pUserPropertyJsonObject = CommonUtils.truncate(pUserPropertyJsonObject);
        pUserPropertyJsonObject = CommonUtils.parseValueWithDataType(pUserPropertyJsonObject,
                CommonUtils.FixType.PREFIX);

        final Iterator<String> keyIterator = pUserPropertyJsonObject.keys();
        int propertyKeysSize = model.properties.size();
        while (keyIterator.hasNext()) {
            final String key = keyIterator.next();
            try {
                // The limit is read again for every key from the S3ConfigHandler singleton, so a
                // change during the loop applies to the keys that remain.
                final S3ConfigHandler config = S3ConfigHandler.Holder.INSTANCE;
                final boolean isNewKey = !model.properties.containsKey(key);
                // The comparison is >=, so once the count equals propertyMaxSize no new key gets
                // in. With a maximum of 0, every new key is dropped and only keys already stored
                // are set.
                if (isNewKey && propertyKeysSize >= config.propertyMaxSize) {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + config.propertyMaxSize, true);
                    continue;
                }
                final Object object = pUserPropertyJsonObject.get(key);
                builder.enqueueSet(key, object);
                // Only new keys raise the count. Updating a stored key leaves it unchanged, so
                // updates never use up room under the cap.
                if (isNewKey) {
                    propertyKeysSize++;
                }
            } catch (JSONException e) {
                AbxLog.e("updateLocalUserProperties Error: " + e.toString(), true);
            }
        }
        return builder;
    }

    // Both fallback paths return a SessionData built from null and an empty HashMap. Before
    // startController, callers therefore see zero stored properties and the cap counts from 0.
    public static SessionData getCurrentUserPropertyModel() {
        final SdkController controller = SdkController.Holder.INSTANCE;
        SessionData model = null;
        try {
            Services component = controller.component;
            if (component == null) {
                AbxLog.d("controller.getCurrentUserPropertyModel is called before controller.startcontroller", true);
                model = new SessionData(null, new HashMap<>());
            } else {
                // Reads the live state from the component's user-property store on every call;
                // nothing is cached in this class.
                model = component.getUserPropertyStore().getState();
            }
        } catch (Exception e) {
            // Any exception, including one from getUserPropertyStore, is logged as a stack-trace
            // string and replaced by the empty fallback, so callers never see it.
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            model = new SessionData(null, new HashMap<>());
        }
        return model;
    }

    public static boolean isLoginIdExist(String pLoginId) {
        SessionData model = getCurrentUserPropertyModel();

        // The id is matched as "string:" plus the argument, so argument abc matches only the
        // stored value string:abc. A value stored with another prefix, or as a non-String object,
        // never matches, and a null argument becomes string:null.
        String stringLoginId = "string:" + pLoginId;
        // A map holds at most one user_id key, so this loop makes at most one comparison against
        // the id.
        for (Map.Entry<String, Object> userPropertyEntries : model.properties.entrySet()) {
            final String key = userPropertyEntries.getKey();
            if ("user_id".equals(key)) {
                final Object value = userPropertyEntries.getValue();
                if (stringLoginId.equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void onPause() {
        final SdkController controller = SdkController.Holder.INSTANCE;
        // The foreground flag is cleared on the caller's thread before ON_PAUSE is submitted, so
        // inForeground reports false as soon as this method returns.
        AppStateHolder.Holder.INSTANCE.foreground.getAndSet(false);
        controller.submit(SdkController.Command.ON_PAUSE);
    }

    // Dismisses any in-app dialog for the activity before clearing it as the current activity.
    // Nothing happens when analytics was never set, for example when startController was not
    // called or failed before that step.
    public static void onDestroy(Activity activity) {
        final SdkController controller = SdkController.Holder.INSTANCE;
        if (controller.analytics != null) {
            controller.analytics.dismissInAppDialog(activity);
            controller.analytics.clearCurrentActivity(activity);
        }
    }

    /**
     * call any time when application resumes.
     *
     * @param pActivity the resumed activity
     */
    public static void onResume(Activity pActivity) {
        final SdkController controller = SdkController.Holder.INSTANCE;
        // Passes straight to the controller. Unlike onPause, this method does not touch the
        // foreground flag itself.
        controller.onResume(pActivity);
    }

    public static void deeplink(Activity activity) {
        // Submits only when isFirstOpenTriggered returns false, that is when a first-open id is
        // stored. Before startController that method returns false through its
        // NullPointerException path, so the command is still submitted then.
        if (!isFirstOpenTriggered()) {
            final SdkController controller = SdkController.Holder.INSTANCE;
            controller.submit(SdkController.Command.DEEPLINK, activity);
        }

    }

    public static void deeplinkWithIntent(Intent intent) {
        // Uses the same gate as deeplink, but hands over the Intent instead of the Activity.
        if (!isFirstOpenTriggered()) {
            final SdkController controller = SdkController.Holder.INSTANCE;
            controller.submit(SdkController.Command.DEEPLINK_WITH_INTENT, intent);
        }
    }

    // Returns true exactly when STRING_LAST_FIRSTOPEN_ID has no stored string, and false once any
    // value is stored there.
    public static boolean isFirstOpenTriggered() {
        try {
            final SdkController controller = SdkController.Holder.INSTANCE;
            final DataRegistry store = controller.configStore;
            String lastFirstOpenId = store.getString(DataKey.STRING_LAST_FIRSTOPEN_ID, null);
            return lastFirstOpenId == null;
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return false;
        }
    }

    /**
     * public method to set location listening feature enable
     *
     * @param isEnable boolean value to enable or not
     */
    public static void setEnableLocationListening(Boolean isEnable) {
        final SdkController controller = SdkController.Holder.INSTANCE;
        // The value is written through the controller's saveDataItem, not through
        // configStore.update as in updateOsPushEnable and the in-app setters, so this call does
        // not depend on configStore being set.
        final DataItem dataItem = new DataItem(DataKey.BOOLEAN_LOCATION_PERMISSION_GRANTED,
                isEnable, 5, "com.igaworks.v2.core.SelveDexRm", true);
        controller.saveDataItem(dataItem);
    }

    /**
     * public method to set location
     *
     * @param latitude   latitude
     * @param longitude  longitude
     */
    public static void setLocation(double latitude, double longitude) {
        final SdkController controller = SdkController.Holder.INSTANCE;

        // A new random UUID is saved as STRING_LOCATION_LWID on every call, before the
        // coordinates, so each location update gets its own id. The three items are saved in
        // order: id, latitude, longitude.
        final DataItem lwidItem = new DataItem(
                DataKey.STRING_LOCATION_LWID, UUID.randomUUID().toString(),
                5, "com.igaworks.v2.core.SelveDexRm", true);
        controller.saveDataItem(lwidItem);

        final DataItem latitudeItem = new DataItem(
                DataKey.DOUBLE_LOCATION_LAT, Double.valueOf(latitude), 5,
                "com.igaworks.v2.core.SelveDexRm", true);
        controller.saveDataItem(latitudeItem);

        final DataItem longitudeItem = new DataItem(
                DataKey.DOUBLE_LOCATION_LNG, Double.valueOf(longitude), 5,
                "com.igaworks.v2.core.SelveDexRm", true);
        controller.saveDataItem(longitudeItem);
    }

    public static void event(String eventName) {
        final SdkController controller = SdkController.Holder.INSTANCE;
        // Same flow as postAbxEvent, but the group "custom" is used for both the in-app trigger
        // and the EventRecord.
        controller.triggerInAppMessage("custom", eventName);

        final EventRecord item = new EventRecord(
                "custom", eventName, null, 0L, 0L);
        controller.logEvent(item);
    }

    public static void event(String eventName, JSONObject params) {
        final SdkController controller = SdkController.Holder.INSTANCE;
        controller.triggerInAppMessage("custom", eventName);

        // As in the abx overload, the parameters are converted to a map without the type-prefix
        // conversion.
        final EventRecord item = new EventRecord(
                "custom", eventName, CommonUtils.getMapFromJSONObject(params), 0L, 0L);
        controller.logEvent(item);
    }

    /**
     * set event upload count interval
     */
    public static void setCountInterval(int eventUploadInterval) {
        // Writes batchSize directly with no range check and no timer restart, so a zero or
        // negative value is stored as given and the timer keeps running.
        UploadScheduler.getInstance().batchSize = eventUploadInterval;
        AbxLog.v("set EventUploadCountInterval : " + eventUploadInterval, true);
    }

    /**
     * set event upload time interval and restart the upload timer
     */
    public static void setTimeInterval(int eventUploadInterval) {
        // The new interval is stored before the timer is restarted. Cancelling the old timer, which
        // drops its pending tasks but keeps the registered observers, happens under the scheduler's
        // lock. startTimer() is called after that lock is released.
        final UploadScheduler scheduler = UploadScheduler.getInstance();
        // The argument is stored unchanged in uploadIntervalMillis, with no range check.
        scheduler.uploadIntervalMillis = eventUploadInterval;
        synchronized (scheduler) {
            Timer timer = scheduler.timer;
            if (timer != null) {
                timer.cancel();
                // A java.util.Timer cannot be scheduled again after cancel, so the field is
                // cleared instead of being left pointing at a dead timer.
                scheduler.timer = null;
            }
        }
        scheduler.startTimer();
        AbxLog.v("set EventUploadTimeInterval : " + eventUploadInterval, true);
    }

    public static void setAppScanEnable(boolean isEnable) {
        // The argument is ignored and only a deprecation message is logged; no setting is stored.
        AbxLog.d("AbxApplicationScan:: DEPRECATED!!!", true);
    }

    /**
     * Sets smallIconName, largeIconName and ARGB.
     */
    public static void setPushIconStyle(String smallIconName, String largeIconName, int ARGB) {
        try {
            final SdkController controller = SdkController.Holder.INSTANCE;
            // Both icon names are saved whether or not they are null.
            controller.saveDataItem(new DataItem(DataKey.STRING_PUSH_DB_SMALL_ICON_NAME, smallIconName,
                    5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
            controller.saveDataItem(new DataItem(DataKey.STRING_PUSH_DB_LARGE_ICON_NAME, largeIconName,
                    5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
            // -1 means "no colour": the colour is saved only for other values, so passing -1 keeps
            // any colour stored earlier. The int is widened to Long, so 0xFF000000, which is
            // -16777216 as an int, is stored as the long -16777216.
            if (ARGB != -1) {
                controller.saveDataItem(new DataItem(DataKey.LONG_PUSH_DB_ARGB, Long.valueOf(ARGB),
                        5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
            }
        } catch (Exception e) {
            // Any exception from a save is caught and logged, and saves that finished earlier in
            // the block stay written.
            AbxLog.d("ERROR :: can't set push properties", true);
        }
    }

    // Returns the empty string both when no name is stored and before startController, while
    // getLargeiconName returns null in those cases.
    public static String getSmallIconName() {
        try {
            final SdkController controller = SdkController.Holder.INSTANCE;
            final DataRegistry store = controller.configStore;
            final String smallIconName = store.getString(DataKey.STRING_PUSH_DB_SMALL_ICON_NAME, null);
            if (smallIconName == null) {
                AbxLog.d("ERROR :: can't get small_icon_value", true);
                return "";
            }
            return smallIconName;
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
        }
        return "";
    }

    public static String getLargeiconName() {
        try {
            final SdkController controller = SdkController.Holder.INSTANCE;
            final DataRegistry store = controller.configStore;
            final String largeIconName = store.getString(DataKey.STRING_PUSH_DB_LARGE_ICON_NAME, null);
            if (largeIconName == null) {
                AbxLog.d("ERROR :: can't get large_icon_value", true);
                // Null here means either that no name is stored or, through the catch below, that
                // configStore was not set.
                return null;
            }
            return largeIconName;
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return null;
        }
    }

    public static int getARGB() {
        try {
            final SdkController controller = SdkController.Holder.INSTANCE;
            final DataRegistry store = controller.configStore;
            // Defaults to -1, the value setPushIconStyle treats as "no colour", so an unset colour
            // reads back as -1. The cast keeps the low 32 bits, so -16777216 saved from an int
            // comes back unchanged.
            long argb = store.getLongOr(DataKey.LONG_PUSH_DB_ARGB, -1L);
            return (int) argb;
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
        }
        return -1;
    }

    public static int getPriority() {
        try {
            final SdkController controller = SdkController.Holder.INSTANCE;
            final DataRegistry store = controller.configStore;
            // Defaults to 0 when unset and before startController; the value is written by
            // setNotificationOption.
            long priority = store.getLongOr(DataKey.LONG_PUSH_DB_PRIORITY, 0L);
            return (int) priority;
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
        }
        return 0;
    }

    public static int getVisibility() {
        try {
            final SdkController controller = SdkController.Holder.INSTANCE;
            final DataRegistry store = controller.configStore;
            // Like getPriority, this defaults to 0, and setNotificationOption writes it.
            long visibility = store.getLongOr(DataKey.LONG_PUSH_DB_VISIBILITY, 0L);
            return (int) visibility;
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
        }
        return 0;
    }

    public static int getImportance() {
        try {
            final SdkController controller = SdkController.Holder.INSTANCE;
            final DataRegistry store = controller.configStore;
            // Defaults to 0; setNotificationChannel is the setter in this class that writes it.
            long importance = store.getLongOr(DataKey.LONG_PUSH_DB_IMPORTANCE, 0L);
            return (int) importance;
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
        }
        return 0;
    }

    public static void setNotificationOption(int priority, int visibility) {
        try {
            final SdkController controller = SdkController.Holder.INSTANCE;
            // Both ints are widened to Long and saved without a range check; the getters narrow
            // them back with an int cast.
            controller.saveDataItem(new DataItem(DataKey.LONG_PUSH_DB_PRIORITY, Long.valueOf(priority),
                    5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
            controller.saveDataItem(new DataItem(DataKey.LONG_PUSH_DB_VISIBILITY, Long.valueOf(visibility),
                    5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
        } catch (Exception e) {
            AbxLog.d("ERROR :: can't set push properties", true);
        }
    }

    /**
     * set stacking notification
     */
    public static void setStackingNotificationOption(boolean useStacking, boolean useTitleForStacking, String contentTitle, String contentText, String bigContentTitle, String bigContentSummaryText) {
        try {
            final SdkController controller = SdkController.Holder.INSTANCE;
            // Each boolean is stored as the long 1 or 0, which getUseStacking and
            // getUseTitleforStacking compare against 1. The four strings are saved as given, null
            // included.
            controller.saveDataItem(new DataItem(DataKey.LONG_PUSH_DB_USE_STACKING,
                    Long.valueOf(useStacking ? 1 : 0), 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
            controller.saveDataItem(new DataItem(DataKey.LONG_PUSH_DB_USE_TITLE_FOR_STACKING,
                    Long.valueOf(useTitleForStacking ? 1 : 0), 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
            controller.saveDataItem(new DataItem(DataKey.STRING_PUSH_DB_STACKING_CONTENT_TITLE, contentTitle,
                    5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
            controller.saveDataItem(new DataItem(DataKey.STRING_PUSH_DB_STACKING_CONTENT_TEXT, contentText,
                    5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
            controller.saveDataItem(new DataItem(DataKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_TITLE, bigContentTitle,
                    5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
            controller.saveDataItem(new DataItem(DataKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_SUMMARY_TEXT, bigContentSummaryText,
                    5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
        } catch (Exception e) {
            // A failure in one save stops the remaining saves in this block, and the ones already
            // saved stay stored.
            AbxLog.d("ERROR :: can't set stacking option properties", true);
        }
    }

    /**
     * get stacking option
     */
    public static boolean getUseStacking() {
        try {
            final SdkController controller = SdkController.Holder.INSTANCE;
            final DataRegistry store = controller.configStore;
            long useStacking = store.getLongOr(DataKey.LONG_PUSH_DB_USE_STACKING, 0L);
            // Only a stored 1 counts as true; the default 0 and any other number read as false.
            return useStacking == 1;
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return false;
        }
    }
    public static boolean getUseTitleforStacking() {
        try {
            final SdkController controller = SdkController.Holder.INSTANCE;
            final DataRegistry store = controller.configStore;
            long useTitleForStacking = store.getLongOr(DataKey.LONG_PUSH_DB_USE_TITLE_FOR_STACKING, 0L);
            // Same rule as getUseStacking: only a stored 1 gives true.
            return useTitleForStacking == 1;
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return false;

        }
    }

    public static String getStackingContentTitle() {
        try {
            final SdkController controller = SdkController.Holder.INSTANCE;
            final DataRegistry store = controller.configStore;
            // Null when unset or before startController; setStackingNotificationOption writes this
            // value.
            return store.getString(DataKey.STRING_PUSH_DB_STACKING_CONTENT_TITLE, null);
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return null;
        }
    }

    public static String getStackingContentText() {
        try {
            final SdkController controller = SdkController.Holder.INSTANCE;
            final DataRegistry store = controller.configStore;
            // Null when unset or before startController, like the other stacking string getters.
            return store.getString(DataKey.STRING_PUSH_DB_STACKING_CONTENT_TEXT, null);
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return null;
        }
    }

    public static String getStackingBigContentTitle() {
        try {
            final SdkController controller = SdkController.Holder.INSTANCE;
            final DataRegistry store = controller.configStore;
            // Null when unset or before startController.
            return store.getString(DataKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_TITLE, null);
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return null;
        }
    }

    public static String getStackingBigContentSummaryText() {
        try {
            final SdkController controller = SdkController.Holder.INSTANCE;
            final DataRegistry store = controller.configStore;
            // Null when unset or before startController.
            return store.getString(DataKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_SUMMARY_TEXT, null);
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return null;
        }
    }

    public static void setNotificationChannel(String channelName, String channelDescription, int importance, boolean vibrate) {
        // Unlike the other push setters, this has no try/catch, so an exception from saveDataItem
        // reaches the caller. Vibrate is stored as 1L or 0L, and no light value is written here.
        final SdkController controller = SdkController.Holder.INSTANCE;
        controller.saveDataItem(new DataItem(DataKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_NAME, channelName,
                5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
        controller.saveDataItem(new DataItem(DataKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_DESCRIPTION, channelDescription,
                5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
        controller.saveDataItem(new DataItem(DataKey.LONG_PUSH_DB_IMPORTANCE, Long.valueOf(importance),
                5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
        controller.saveDataItem(new DataItem(DataKey.LONG_PUSH_DB_NOTIFICATION_CHANNEL_VIBRATE, Long.valueOf(vibrate ? 1L : 0L),
                5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
    }

    public static String getNotificationChannelName() {
        try {
            final SdkController controller = SdkController.Holder.INSTANCE;
            final DataRegistry store = controller.configStore;
            // Null when unset or before startController; setNotificationChannel writes this value.
            return store.getString(DataKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_NAME, null);
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return null;
        }
    }

    public static String getNotificationChannelDescription() {
        try {
            final SdkController controller = SdkController.Holder.INSTANCE;
            final DataRegistry store = controller.configStore;
            // Null when unset or before startController.
            return store.getString(DataKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_DESCRIPTION, null);
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return null;
        }
    }

    public static int getNotificationChannelLight() {
        try {
            final SdkController controller = SdkController.Holder.INSTANCE;
            final DataRegistry store = controller.configStore;
            // Defaults to 1, not 0 as the priority and visibility readers do, both when unset and
            // before startController. Nothing in this class writes this key.
            long light = store.getLongOr(DataKey.LONG_PUSH_DB_NOTIFICATION_CHANNEL_LIGHT, 1L);
            return (int) light;
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return 1;
        }
    }
    public static int getNotificationChannelVibrate() {
        try {
            final SdkController controller = SdkController.Holder.INSTANCE;
            final DataRegistry store = controller.configStore;
            // Defaults to 1, so vibration reads as on until setNotificationChannel stores 0.
            long vibrate = store.getLongOr(DataKey.LONG_PUSH_DB_NOTIFICATION_CHANNEL_VIBRATE, 1L);
            return (int) vibrate;
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return 1;
        }
    }

    // While a session is active, the event is logged now with type-prefixed parameters. Otherwise
    // the raw parameters are kept in SdkState without the prefix conversion, and pushOpenPending is
    // set to true.
    public static void pushEventTracking(JSONObject paramsJsonObject) {
        if (AppStateHolder.Holder.INSTANCE.sessionActive.get()) {
            EventRecord abxItem = new EventRecord(
                    "abx", "open_push",
                    CommonUtils.getMapFromJSONObject(CommonUtils.parseValueWithDataType(paramsJsonObject,
                            CommonUtils.FixType.PREFIX)), 0L, 0L);
            final SdkController controller = SdkController.Holder.INSTANCE;
            // The trigger uses the record's own group and name, so it sees "abx" and "open_push",
            // the same values the log call receives.
            controller.triggerInAppMessage(abxItem.group, abxItem.eventName);
            controller.logEvent(abxItem);
        } else {
            // keep the push-open parameters until the event can be logged
            final SdkState sdkState = SdkState.Holder.INSTANCE;
            sdkState.pushOpenPending.getAndSet(true);
            // Each call made while no session is active overwrites the stored map, so only the
            // most recent pending push-open parameters are kept.
            sdkState.properties = CommonUtils.getMapFromJSONObject(paramsJsonObject);
        }
    }

    public static void runInBackGroundInOrder(Runnable runnable) {
        final SdkController controller = SdkController.Holder.INSTANCE;
        // The two background methods differ only in the command they submit; the runnable is
        // handed over without being run here.
        controller.submit(SdkController.Command.RUN_IN_BACKGROUND_IN_ORDER, runnable);
    }

    public static void runInBackGroundWithoutOrder(Runnable runnable) {
        final SdkController controller = SdkController.Holder.INSTANCE;
        // Submits RUN_IN_BACKGROUND_WITHOUT_ORDER with the runnable; this method runs nothing
        // itself.
        controller.submit(SdkController.Command.RUN_IN_BACKGROUND_WITHOUT_ORDER, runnable);
    }

    public static boolean getStopPopUpFlag() {
        try {
            final SdkController controller = SdkController.Holder.INSTANCE;
            final DataRegistry store = controller.configStore;
            // Defaults to -1 when unset, which, like a stored 0, reads as false; only a stored 1
            // means the pop-up is stopped.
            long result = store.getLongOr(DataKey.LONG_POP_UP_STOP_FLAG, -1L);
            return result == 1;
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return false;
        }
    }
    public static void setStopPopUpFlag(boolean flag) {
        // The flag is stored as the long 1 or 0, not as a Boolean, because getStopPopUpFlag reads
        // it with getLongOr and compares with 1.
        if (flag) {
            final SdkController controller = SdkController.Holder.INSTANCE;
            controller.saveDataItem(new DataItem(DataKey.LONG_POP_UP_STOP_FLAG, Long.valueOf(1L),
                    5, "com.igaworks.v2.core.push.popup.AbxPopUpCommonDAO", true));
        } else {
            final SdkController controller = SdkController.Holder.INSTANCE;
            controller.saveDataItem(new DataItem(DataKey.LONG_POP_UP_STOP_FLAG, Long.valueOf(0L),
                    5, "com.igaworks.v2.core.push.popup.AbxPopUpCommonDAO", true));
        }
    }

    public static boolean getPushEnable() {
        try {
            final SdkController controller = SdkController.Holder.INSTANCE;
            final DataRegistry store = controller.configStore;
            // Reads the flag that updatePushEnable writes, defaulting to false; getOsPushEnable
            // below reads the separate flag written by updateOsPushEnable.
            return store.getBooleanOr(DataKey.BOOLEAN_IS_PUSH_ENABLE, false);
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return false;
        }
    }
    public static boolean getOsPushEnable() {
        try {
            final SdkController controller = SdkController.Holder.INSTANCE;
            final DataRegistry store = controller.configStore;
            // Defaults to false when unset or before startController.
            return store.getBooleanOr(DataKey.BOOLEAN_IS_PUSH_ENABLE_OS, false);
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return false;
        }
    }
    public static void updatePushEnable(boolean userPush) {
        final SdkController controller = SdkController.Holder.INSTANCE;
        // The flag is saved first, and then an "abx" set_push event with no parameters is
        // triggered and logged. updateOsPushEnable and setRegistrationID log the same event, so
        // the event alone does not say which value changed.
        controller.saveDataItem(new DataItem(DataKey.BOOLEAN_IS_PUSH_ENABLE, Boolean.valueOf(userPush),
                5, "com.igaworks.v2.core.push.PushController", true));
        final EventRecord abxItem = new EventRecord(
                "abx", "set_push", null, 0L, 0L);
        controller.triggerInAppMessage(abxItem.group, abxItem.eventName);
        controller.logEvent(abxItem);
    }
    public static void updateOsPushEnable(boolean osPush) {
        try {
            final SdkController controller = SdkController.Holder.INSTANCE;
            final DataRegistry store = controller.configStore;
            // Writes through configStore.update directly instead of saveDataItem. If configStore
            // is not set yet, the return below skips the set_push event as well.
            store.update(new DataItem(DataKey.BOOLEAN_IS_PUSH_ENABLE_OS, Boolean.valueOf(osPush),
                    5, "com.igaworks.v2.core.push.PushController", true));
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return;
        }
        final SdkController controller = SdkController.Holder.INSTANCE;
        final EventRecord abxItem = new EventRecord(
                                "abx", "set_push", null, 0L, 0L);
        controller.triggerInAppMessage(abxItem.group, abxItem.eventName);
        controller.logEvent(abxItem);
        AbxLog.d("CoreWrapper.updateOsPushEnable is called", true);
    }

    public static String getRegistrationID() {
        try {
            final SdkController controller = SdkController.Holder.INSTANCE;
            final DataRegistry store = controller.configStore;
            return store.getString(DataKey.STRING_REGISTRATION_ID, null);
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return null;
        }
    }

    public static void setRegistrationID(String registrationID) {

        final SdkController controller = SdkController.Holder.INSTANCE;
        // The id is saved as given, null included, and set_push is logged whatever its value.
        controller.saveDataItem(new DataItem(DataKey.STRING_REGISTRATION_ID, registrationID,
                5, "com.igaworks.v2.core.push.PushController", true));
        final EventRecord abxItem = new EventRecord(
                "abx", "set_push", null, 0L, 0L);
        controller.triggerInAppMessage(abxItem.group, abxItem.eventName);
        controller.logEvent(abxItem);
    }

    public static boolean checkDuplicatedNotification(int notificationID) {
        // Returns true only when the id is already in the stored JSON array. Otherwise it appends
        // the id, saves the array and returns false. For example, with [7] stored and argument 9
        // there is no match, [7,9] is saved and false is returned; a later call with 9 returns
        // true.
        JSONArray notificationIDArray = new JSONArray();
        // Stored zeros are skipped in the comparison, so an id of 0 is never reported as a
        // duplicate, yet it is still appended on each call.
        final int NOTIFICATION_ID_NULL = 0;
        String notificationIDString;
        try {
            final SdkController controller = SdkController.Holder.INSTANCE;
            final DataRegistry store = controller.configStore;
            notificationIDString = store.getString(DataKey.STRING_ABX_NOTIFICATION_ID, null);
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return false;
        }
        // With no stored string the array starts empty, so the first saved value is a one-element
        // array.
        if (!CommonUtils.isNullOrEmpty(notificationIDString)) {
            try {
                // A stored element that is not a number makes getInt throw JSONException, which
                // takes the same path as a malformed string.
                notificationIDArray = new JSONArray(notificationIDString);
                for (int i = 0; i < notificationIDArray.length(); i++) {
                    int checkNotification = notificationIDArray.getInt(i);
                    if (checkNotification != NOTIFICATION_ID_NULL && checkNotification == notificationID)
                        return true;
                }
            } catch (JSONException e) {
                AbxLog.d("Invalid json array", true);
                AbxLog.d(Arrays.toString(e.getStackTrace()), true);
                // Returns false without saving, so the stored string is left as it was.
                return false;
            }
        }
        notificationIDArray.put(notificationID);

        final SdkController controller = SdkController.Holder.INSTANCE;
        controller.saveDataItem(new DataItem(DataKey.STRING_ABX_NOTIFICATION_ID, notificationIDArray.toString(),
                5, "com.igaworks.v2.core.push.PushController", true));
        return false;
    }

    public static void addObserverToDeferredDeeplinkPostingObservable(IObserver<String> o) {
        final ObserverHub instance = ObserverHub.Holder.INSTANCE;
        // Each add method puts the observer straight into the observers collection of one holder
        // singleton; this class has no matching remove method. This one takes String observers on
        // ObserverHub.
        instance.observers.add(o);
    }

    public static void addObserverToInAppMessageClickPostingObservable(IObserver<HashMap<String, Object>> o) {
        final ActionNotifier instance = ActionNotifier.ActionNotifierHolder.instance;
        // Map observers registered here go to the ActionNotifier singleton.
        instance.observers.add(o);
    }

    public static void addObserverToDeeplinkPostingObservable(IObserver<String> o) {
        final ObserverList instance = ObserverList.Holder.INSTANCE;
        // String observers registered here go to ObserverList, separate from the ObserverHub used
        // for the deferred case above.
        instance.observers.add(o);
    }

    public static void addObserverToOsPushEnableObservable(IObserver<Boolean> o) {
        final BooleanNotifier instance = BooleanNotifier.Holder.INSTANCE;
        // Boolean observers go to the BooleanNotifier singleton.
        instance.observers.add(o);
    }
    public static void addObserverToInAppMessageAutoFetchObservable(IObserver<Result<Empty>> o) {
        final ResultNotifier instance = ResultNotifier.Holder.INSTANCE;
        // Result observers go to the ResultNotifier singleton.
        instance.observers.add(o);
    }

    /**
     * Check whether the SDK is disabled
     * @return boolean
     */
    public static boolean isSelvedexDisabled() {
        final SdkController controller = SdkController.Holder.INSTANCE;
        final DataRegistry store = controller.configStore;
        // The store and a method reference to controller.forgetMe are passed together to
        // DeeplinkUtils.isSdkDisabled; the reference is bound to the singleton when this line
        // runs.
        return DeeplinkUtils.isSdkDisabled(store, controller::forgetMe);
    }

    /**
     * check app's foreground state
     * @return true: foreground, otherwise false
     */
    public static boolean inForeground() {
        // Reads the flag that onPause clears; nothing in this class sets it back to true.
        return AppStateHolder.Holder.INSTANCE.foreground.get();
    }

    // Reads the integer SelvedexServerMode meta-data. A missing key reads as 0. Missing meta-data
    // throws inside the try and also gives 0, which selects the live endpoints.
    public static int getServerMode(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            final Bundle metaData = ai.metaData;
            return metaData.getInt("SelvedexServerMode");
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        } catch (Exception e) {
            // others will be skipped by try...catch
        }
        return 0;
    }


    // Bundle.getString returns null for a missing DfnRegion key, while an exception such as absent
    // meta-data gives the empty string. setServerMode treats both as the non-"ap1" region.
    public static String getRegion(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            final Bundle metaData = ai.metaData;
            return metaData.getString("DfnRegion");
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        } catch (Exception e) {
            // others will be skipped by try...catch
        }
        return "";
    }

    public static void setServerMode(Context context) {
        int serverMode = getServerMode(context);
        String region = getRegion(context);

        // equals is called on the literal, so a null region gives false. Only exactly "ap1" picks
        // the first URL of each pair; any other value picks the second.
        boolean isSeoul = "ap1".equals(region);
        //if region is not "ap1", the ap2 endpoints are used
        if (serverMode == 1) {
            Endpoints.eventBaseUrl = isSeoul ? "https://ap1.event-qa.analytics.example" : "https://ap2.event-qa.analytics.example";
            Endpoints.inAppCampaignsUrl = isSeoul ? "http://iam-api-dev.ap1.gf.analytics.example/api/v6/inappmessage/campaigns/get"
                    : "http://iam-api-dev.ap2.gf.analytics.example/api/v6/inappmessage/campaigns/get";
            Endpoints.gdprBaseUrl = isSeoul ? "https://gdpr-qa.analytics.example" : "https://gdpr-qa.tracker.example";
            Endpoints.webApiBaseUrl = isSeoul ? "https://web-api-dev.ap1.gf.analytics.example" : "https://web-api-dev.ap2.gf.analytics.example";
            Endpoints.sdkConfigUrl = "https://static.tracker.example/dev/sdk.config/%s/config.json";
            AbxLog.d("END POINT is changed from ABX_LIVE_SERVER to ABX_DEV_SERVER" + (isSeoul ? "_SEOUL" : ""), true);
        } else if (serverMode == 2) {
            Endpoints.eventBaseUrl = isSeoul ? "https://ap1.event-stage.analytics.example" : "https://ap2.event-stage.analytics.example";
            Endpoints.inAppCampaignsUrl = isSeoul ? "https://iam-api.ap1.gf.analytics.example/api/v6/inappmessage/campaigns/get"
                    : "https://iam-api.gf.tracker.example/api/v6/inappmessage/campaigns/get";
            Endpoints.gdprBaseUrl = isSeoul ? "https://gdpr.analytics.example" : "https://gdpr.tracker.example";
            Endpoints.webApiBaseUrl = isSeoul ? "https://web-api.ap1.gf.analytics.example" : "https://web-api.ap2.gf.analytics.example";
            // Stage and live share the same config URL; only the event base URLs differ between
            // them.
            Endpoints.sdkConfigUrl = "https://static.tracker.example/prod/sdk.config/%s/config.json";
            AbxLog.d("END POINT is changed from ABX_LIVE_SERVER to ABX_STAGE_SERVER" + (isSeoul ? "_SEOUL" : ""), true);
        } else {
            Endpoints.eventBaseUrl = isSeoul ? "https://ap1.event.analytics.example" : "https://ap2.event.analytics.example";
            Endpoints.inAppCampaignsUrl = isSeoul ? "https://iam-api.ap1.gf.analytics.example/api/v6/inappmessage/campaigns/get"
                    : "https://iam-api.gf.tracker.example/api/v6/inappmessage/campaigns/get";
            Endpoints.gdprBaseUrl = isSeoul ? "https://gdpr.analytics.example" : "https://gdpr.tracker.example";
            Endpoints.webApiBaseUrl = isSeoul ? "https://web-api.ap1.gf.analytics.example" : "https://web-api.ap2.gf.analytics.example";
            Endpoints.sdkConfigUrl = "https://static.tracker.example/prod/sdk.config/%s/config.json";
            // Only the "ap1" live case logs; the default live endpoints produce no log line.
            if (isSeoul) {
                AbxLog.d("END POINT is changed from ABX_LIVE_SERVER to ABX_LIVE_SERVER_SEOUL", true);
            }
        }
        // The derived URLs are built after the branch from whichever base URLs it set, and every
        // branch sets all four bases, so they follow the chosen mode and region. For example, mode
        // 2 with region ap1 gives a bulkEventUrl of the ap1 stage event base plus
        // /api/v6/event/bulk/%s, with the %s placeholder left in the string.
        Endpoints.gdprRequestUrl = Endpoints.gdprBaseUrl + "/api/opengdpr_requests";
        Endpoints.bulkEventUrl = Endpoints.eventBaseUrl + "/api/v6/event/bulk/%s";
        Endpoints.deferredDeeplinkUrl = Endpoints.eventBaseUrl + "/api/v6/deferred-deeplink/%s";
        Endpoints.deleteRestartUrl = Endpoints.eventBaseUrl + "/api/v6/drworks/%s";
        Endpoints.actionHistoryListUrl = Endpoints.webApiBaseUrl + "/api/v6/ActionHistory/List";
        Endpoints.actionHistoryDeviceUrl = Endpoints.webApiBaseUrl + "/api/v6/actionhistory/%s/device/%s";
        Endpoints.actionHistoryUserUrl = Endpoints.webApiBaseUrl + "/api/v6/actionhistory/%s/user/%s";
    }

    public static int getPropertyMaxSize() {
        // The same limit that buildUserProperties and saveCi read for their key cap, read from the
        // singleton on each call.
        return S3ConfigHandler.Holder.INSTANCE.propertyMaxSize;
    }

    public static Uri getDeeplinkUriExceptSelvedexParameter(Uri uri) {
        try {
            final SdkController controller = SdkController.Holder.INSTANCE;
            final DataRegistry store = controller.configStore;
            // Returns null, not the input uri, when configStore is not set.
            return DeeplinkUtils.stripAbxParams(uri, store);
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return null;
        }
    }

    public static void deleteUserDataAndStopSDK(String gdprUserID,
                                                      Runnable success, Runnable failure) {
        final SdkController controller = SdkController.Holder.INSTANCE;
        // The success and failure runnables travel with the command; this method calls neither of
        // them.
        controller.submit(SdkController.Command.DELETE_USER_DATA_AND_STOP_SDK, gdprUserID, success, failure);
    }

    public static void restartSDK(String gdprUserID,
                                        Runnable success, Runnable failure) {
        final SdkController controller = SdkController.Holder.INSTANCE;
        // Like deleteUserDataAndStopSDK, the callbacks are passed along with RESTART_SDK and are
        // not called here.
        controller.submit(SdkController.Command.RESTART_SDK, gdprUserID, success, failure);
    }

    public static String getSDKVersion(){
        // Returns a fixed literal; no stored or build-time value is read.
        return "2.3.0.1";
    }

    public static void fetchActionHistoryFromServer(String userId, ActionHistoryIdType idType,
                                                    List<String> eventTypeList, Completion<Result<List<ActionHistory>>> completion) {
        final SdkController controller = SdkController.Holder.INSTANCE;
        // The result reaches the caller only through completion, which is passed along with the
        // command; this method returns nothing.
        controller.submit(SdkController.Command.FETCH_ACTION_HISTORY_FROM_SERVER, userId, idType, eventTypeList, completion);
    }

    public static void insertPushData(String pushData) {
        final SdkController controller = SdkController.Holder.INSTANCE;
        // The raw pushData string is passed to INSERT_PUSH_DATA without being parsed here.
        controller.submit(SdkController.Command.INSERT_PUSH_DATA, pushData);
    }

    public static void getActionHistory(int skip,
                                        int limit, List<String> eventTypeList, Completion<Result<List<ActionHistory>>> completion) {
        final SdkController controller = SdkController.Holder.INSTANCE;
        // skip and limit are forwarded without any range check.
        controller.submit(SdkController.Command.GET_ACTION_HISTORY, skip, limit, eventTypeList, completion);

    }

    public static void getAllActionHistory(List<String> eventTypeList, Completion<Result<List<ActionHistory>>> completion) {
        final SdkController controller = SdkController.Holder.INSTANCE;
        // Same as getActionHistory but without paging arguments.
        controller.submit(SdkController.Command.GET_ALL_ACTION_HISTORY, eventTypeList, completion);
    }

    public static void deleteActionHistory(String userId, String historyId, long timestamp, Completion<Result<Empty>> completion) {
        final SdkController controller = SdkController.Holder.INSTANCE;
        // The timestamp is boxed to a Long as part of the submit arguments and is not checked
        // here.
        controller.submit(SdkController.Command.DELETE_ACTION_HISTORY, userId, historyId, timestamp, completion);
    }

    public static void deleteAllActionHistory(String userId, ActionHistoryIdType idType, Completion<Result<Empty>> completion) {
        final SdkController controller = SdkController.Holder.INSTANCE;
        // Forwards the user id and its id type together; no validation happens in this method.
        controller.submit(SdkController.Command.DELETE_ALL_ACTION_HISTORY, userId, idType, completion);
    }

    public static void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> completion) {
        final SdkController controller = SdkController.Holder.INSTANCE;
        // Only this local-clear variant takes a completion; clearAllActionHistoryInLocalDB gives
        // no result back.
        controller.submit(SdkController.Command.CLEAR_SYNCED_ACTION_HISTORY_IN_LOCAL_DB, completion);
    }

    public static void clearAllActionHistoryInLocalDB() {
        final SdkController controller = SdkController.Holder.INSTANCE;
        // No completion is passed, so the caller gets no signal when the clear finishes.
        controller.submit(SdkController.Command.CLEAR_ALL_ACTION_HISTORY_IN_LOCAL_DB);
    }

    public static void setInAppMessageFetchMode(DfnInAppMessageFetchMode fetchMode) {
        final SdkController controller = SdkController.Holder.INSTANCE;
        // The write happens inside ifPresent on the Attempt built from getConfigStore, rather than
        // on configStore directly as the getters above do. The enum is stored as its int getValue,
        // which isInAppMessageUserFetchMode maps back with fromInteger.
        Attempt.of(controller::getConfigStore)
                .ifPresent(dataRegistry -> dataRegistry.update(
                        new DataItem(DataKey.INT_IN_APP_MESSAGE_FETCH_MODE_VALUE,
                                        Integer.valueOf(fetchMode.getValue()), 5,
                                        "com.igaworks.v2.core.SelveDexRm", true)));
    }

    public static void setInAppMessageToken(String token) {
        final SdkController controller = SdkController.Holder.INSTANCE;
        // Uses the same Attempt pattern as setInAppMessageFetchMode; the token is stored as given.
        Attempt.of(controller::getConfigStore)
                .ifPresent(dataRegistry -> dataRegistry.update(
                        new DataItem(DataKey.STRING_IN_APP_MESSAGE_TOKEN, token,
                                5, "com.igaworks.v2.core.SelveDexRm", true)));
    }

    public static void fetchInAppMessage(Completion<Result<Empty>> completion) {
        final SdkController controller = SdkController.Holder.INSTANCE;
        // The result reaches the caller only through completion, which is passed along with
        // FETCH_IN_APP_MESSAGE.
        controller.submit(SdkController.Command.FETCH_IN_APP_MESSAGE, completion);
    }

    public static void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> completion) {
        final SdkController controller = SdkController.Holder.INSTANCE;
        // Returns nothing directly; the list of messages is delivered through completion.
        controller.submit(SdkController.Command.GET_ALL_IN_APP_MESSAGE, completion);
    }

    public static void openInAppMessage(String campaignId, Completion<Result<Empty>> completion) {
        final SdkController controller = SdkController.Holder.INSTANCE;
        // The call goes to abxContext on the caller's thread instead of through submit, so it does
        // not wait behind queued commands.
        controller.abxContext.openInAppMessage(campaignId, completion);
    }
    public static void deleteAllInAppMessageDBContents() {
        final SdkController controller = SdkController.Holder.INSTANCE;
        // No completion is passed, so the caller gets no signal when the deletion finishes.
        controller.submit(SdkController.Command.DELETE_ALL_IN_APP_MESSAGE_DB_CONTENTS);
    }

    public static boolean isInAppMessageUserFetchMode() {
        final SdkController controller = SdkController.Holder.INSTANCE;
        // An unset value reads as -1 and goes through fromInteger like any other. The result is
        // true only when the mapped mode equals USER_ID, and orElse gives false when the chain
        // yields nothing.
        return Attempt.of(controller::getConfigStore)
                .map(dataRegistry -> dataRegistry.getInt(
                        DataKey.INT_IN_APP_MESSAGE_FETCH_MODE_VALUE, -1))
                .map(DfnInAppMessageFetchMode::fromInteger)
                .map(DfnInAppMessageFetchMode.USER_ID::equals)
                .orElse(Boolean.FALSE);
    }

}
