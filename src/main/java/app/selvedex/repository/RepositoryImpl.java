/*
 * Implements the InAppApi repository that links the SDK's public calls to its event pipeline,
 * remote config, in-app messages and action history. Logged events pass a config block check and a
 * sampling check. EventPayloadBuilder then turns each into a UserSessionState, which is queued on
 * the EventBatcher, and STRING_PREV_ID in the DataRegistry chains each event to the one before it.
 * Config, forget-me, delete and restart requests go out through ApiClient and write their outcome
 * back into the same DataRegistry. Most in-app message and action history calls hand their work to
 * one of two single-thread executors, which run tasks one at a time in submission order.
 * deleteAllLocalData shuts both executors down, and finishRestart can create new ones.
 */
package app.selvedex.repository;

import app.tracking.Attempt;
import app.tracking.EventBatcher;
import app.tracking.EventSamplingFilter;
import app.tracking.SocketKeepAliveManager;
import app.tracking.StateSource;
import app.tracking.UserPropertyStore;
import app.config.AppStateHolder;
import app.config.S3ConfigHandler;
import app.deeplink.DeeplinkUtils;
import app.event.DeviceInfoCollector;
import app.inappmessage.ActivityDialog;
import app.inappmessage.InAppMessageDao;
import app.inappmessage.InAppMessageDatabase;
import app.inappmessage.ViewFactoryProvider;
import actionhistory.ActionHistoryStore;
import data.DataItem;
import data.DataKey;
import event.EventRecord;
import payload.ActionHistoryProvider;
import payload.DeleteRestartModelProvider;
import payload.DeviceInfoProvider;
import payload.ErasureRequestProvider;
import payload.EventPayloadBuilder;
import payload.InAppMessageFetchProvider;
import payload.UserListProvider;
import api.Endpoints;
import api.InAppApi;
import net.ApiClient;
import net.RequestBuilder;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ServiceLocator;
import io.selvedex.sdk.component.Services;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionContent;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryError;
import io.selvedex.sdk.domain.model.ActionHistoryFetchRequest;
import io.selvedex.sdk.domain.model.ActionHistoryId;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.DfnIAMTrigger;
import io.selvedex.sdk.domain.model.SyncRequest;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.InAppMessageRequest;
import io.selvedex.sdk.domain.model.ActionQueueBuilder;
import io.selvedex.sdk.domain.model.RequestCommon;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.SdkEventRequest;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.domain.model.SubjectRequest;
import io.selvedex.sdk.domain.model.UserIdentity;
import io.selvedex.sdk.domain.model.UserSessionState;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static data.DataKey.*;

/**
 * Holds all shared state in public, mutable fields. deleteAllLocalData and finishRestart reassign
 * the executors, tables and registry contents, so code that reads these fields must read them
 * again after a delete or restart rather than keep an old reference.
 */
public class RepositoryImpl implements InAppApi {

    /**
     * The constructor casts this to ServiceLocator, so it must be a ServiceLocator instance or
     * construction throws ClassCastException. Event methods also call its getters through Attempt,
     * where a failing lookup just skips the step.
     */
    public Services component;
    /**
     * Persistent key-value registry behind every setting, counter and flag used here. Every write
     * in this class goes through update with a DataItem, and some paths then call collect() once
     * after a group of writes.
     */
    public DataRegistry preferences;
    /**
     * Application context taken from the service locator. It is used for request builders, DAOs
     * and system services such as ConnectivityManager.
     */
    public Context appContext;

    //SKB
    public SocketKeepAliveManager wifiRepeater;
    /**
     * Reassigned both in registerWifiKeepAlive and in deleteAllLocalData, which looks it up again
     * before unregistering the callback.
     */
    public ConnectivityManager connectivityManager;
    /**
     * Kept so deleteAllLocalData can unregister the Wi-Fi callback registered in
     * registerWifiKeepAlive().
     */
    public ConnectivityManager.NetworkCallback networkCallback;


    //InApp
    public InAppMessageDao inAppMessageDao;
    /**
     * Single-thread executor for in-app message work, so DAO queries, currentActivity updates and
     * dialog creation run in the order they were submitted. Callers check for null or shutdown
     * first, because deleteAllLocalData calls shutdownNow and finishRestart swaps in a new
     * instance.
     */
    public ExecutorService inAppExecutor;
    /**
     * Written from inAppExecutor tasks queued by setCurrentActivity and clearCurrentActivity. The
     * public trigger and open methods also read it on the calling thread as a first check, so they
     * may see a value those tasks have not yet replaced.
     */
    public Activity currentActivity;
    /**
     * Set by the renderer's callback when a message dialog is created, and cleared by
     * dismissInAppDialog.
     */
    public ActivityDialog inAppDialog;

    /**
     * Chooses a view factory for each message; built over the same DAO that loads the messages.
     */
    public ViewFactoryProvider inAppRenderer;

    //ActionHistory
    public DeviceInfoCollector deviceInfoCollector;
    /**
     * Owns the ActionHistory SQLite helper and the context used when parsing pushes.
     * deleteAllLocalData drops its table and finishRestart recreates it.
     */
    public ActionHistoryStore actionHistoryManager;
    /**
     * Single-thread executor that serialises every action history query, insert, delete and server
     * sync. Each public action history method refuses work when it is null or shut down.
     */
    public ExecutorService actionHistoryExecutor;

    /**
     * Pulls the registry, context and device collector from the service locator and builds the two
     * DAOs and two executors. If the locator is not yet initialised, NotInitializedException is
     * swallowed and every field not assigned before the throw stays null. The executor null checks
     * in later methods then turn most calls into no-ops or error completions.
     */
    public RepositoryImpl(Services services) {
        component = services;

        try {
            // Read first because both DAOs and stores built below take the registry as a
            // constructor argument.
            preferences = ((ServiceLocator) component).getDataRegistry();
            appContext = ((ServiceLocator) component).getContext();
            //InApp
            inAppMessageDao = new InAppMessageDao(appContext, preferences);
            inAppExecutor = Executors.newSingleThreadExecutor();
            inAppRenderer = new ViewFactoryProvider(inAppMessageDao);

            //ActionHistory
            deviceInfoCollector = ((ServiceLocator) component).getDeviceInfoCollector();
            // Constructed with the same context and registry as the in-app DAO, so both stores
            // share one settings source.
            actionHistoryManager = new ActionHistoryStore(appContext, preferences);
            actionHistoryExecutor = Executors.newSingleThreadExecutor();

        } catch (Services.NotInitializedException ignored) {}
    }

    /**
     * Builds the payload model for one event from the current user property store. The
     * AtomicReference only carries the value out of the lambda. If the store lookup fails, the
     * lambda never runs and null is returned, which both addEvent and addSameEventWithPaging treat
     * as an error and stop on.
     */
    public UserSessionState createEventModel(EventRecord event) {
        AtomicReference<UserSessionState> result = new AtomicReference<>();
        Attempt.of(component::getUserPropertyStore).ifPresent(store ->
                processEventModel(event, result, store));

        return result.get();
    }

    /**
     * Does the actual build once the store is known. EventPayloadBuilder combines the event with
     * user properties and registry state, and the result is written into the caller's holder.
     */
    private void processEventModel(EventRecord event, AtomicReference<UserSessionState> result, UserPropertyStore store) {
        EventPayloadBuilder maker = new EventPayloadBuilder(store, preferences);
        maker.event = event;
        UserSessionState model = maker.build();
        result.getAndSet(model);
    }

    @Override
    public Boolean saveUserProperties(ActionQueueBuilder action) {
        AtomicBoolean result = new AtomicBoolean(false);
        Attempt.of(component::getUserPropertyStore).ifPresent(store -> result.getAndSet(store.applyUpdates(action)));
        return result.get();
    }

    @Override
    public void loadConfig() {
        // Reloads the config singleton's fields from the registry. It does not contact the server;
        // requestAppConfig does that.
        S3ConfigHandler.Holder.INSTANCE.loadConfig(preferences);
    }

    @Override
    public void addSameEventWithPaging(String eventName, List<JSONObject> properties) {
        // Config block check for the "abx" group. A blocked name leaves the counters and
        // STRING_PREV_ID untouched because it returns before they are read.
        if(S3ConfigHandler.Holder.INSTANCE.isEventBlocked(eventName, "abx")) { //Block All Stop Function
            return;
        }

        // The sampling filter is keyed by "abx:" plus the event name. If no filter service is
        // available, the event is treated as not blocked.
        boolean isBlocked = Attempt.of(component::getEventSamplingFilter).map(filter -> filter.isBlocked("abx:"+eventName)).orElse(false);
        if(isBlocked) {
            return;
        }

        // One timestamp feeds both the id and the datetime string, so every page carries the same
        // moment.
        long currentTimeMillis = System.currentTimeMillis();
        String eventId = CommonUtils.randomUUIDWithCurrentTime(currentTimeMillis);
        String eventDatetime = CommonUtils.getCurrentUTCInDBFormat(currentTimeMillis);

        String prevId = preferences.getString(STRING_PREV_ID, null);
        // Incremented once per call, not per page, so all pages of this event share the same
        // session and event order numbers.
        long sessionOrderNo = preferences.increment(LONG_SESSION_ORDER_NO);
        long eventOrderNo = preferences.increment(LONG_EVENT_ORDER_NO);

        int pageNo = 1;
        for (final JSONObject prop : properties) {
            // This aliases the caller's JSONObject rather than copying it, so the "abx:page" key
            // is written into the list the caller passed in.
            JSONObject pageObject = prop;
            try{
                // The page number is run through parseValueWithDataType with the PREFIX rule and
                // read back as a string. What is stored under "abx:page" is that converted string
                // form, not the raw int.
                JSONObject json = new JSONObject();
                json.put("abx:page", pageNo);
                JSONObject parsedJson = CommonUtils.parseValueWithDataType(json, CommonUtils.FixType.PREFIX);
                pageObject.put("abx:page", parsedJson.getString("abx:page"));
            } catch(JSONException e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
            EventRecord eventParams = new EventRecord(eventId, prevId,
                    "abx", eventName, CommonUtils.getMapFromJSONObject(pageObject), 0L, 0L,
                    sessionOrderNo, eventOrderNo, eventDatetime);

            // A null model stops the loop. Pages already enqueued stay queued, later pages are
            // dropped and STRING_PREV_ID is not advanced.
            UserSessionState eventModel = createEventModel(eventParams);
            if(eventModel == null) {
                AbxLog.e("repositoryImpl::logEvent error!! eventModel is null", true);
                return;
            }
            // If no batcher service is available, the page is silently not queued, but the loop
            // continues.
            Attempt.of(component::getEventBatcher).ifPresent(batcher -> batcher.enqueue(eventModel));
            pageNo++;
        }

        // Points the chain at the shared eventId so the next logged event links to this paged
        // event as a whole.
        preferences.update(new DataItem(STRING_PREV_ID, eventId, 5, RepositoryImpl.class.getName(), true));

    }

    @Override
    public void addEvent(EventRecord event) {
        if(S3ConfigHandler.Holder.INSTANCE.isEventBlocked(event.eventName, event.group)) { //Block All Stop Function
            return;
        }
        // Unlike the paged path, the sampling key comes from the filter's own name resolution for
        // the whole event rather than a fixed "abx:" prefix.
        Boolean isBlocked = Attempt.of(component::getEventSamplingFilter).map(filter -> filterEvent(event, filter)).orElse(false);
        if(isBlocked) {
            return;
        }
        UserSessionState eventModel = createEventModel(event);
        if(eventModel == null) {
            AbxLog.e("repositoryImpl::logEvent error!! eventModel is null", true);
            return;
        }
        Attempt.of(component::getEventBatcher).ifPresent(batcher -> batcher.enqueue(eventModel));
        // Runs after a non-null model is built, even when the batcher lookup fails and nothing was
        // enqueued.
        preferences.update(new DataItem(STRING_PREV_ID, event.eventId, 5, RepositoryImpl.class.getName(), true));

        // Runs only when a context can be obtained from the services.
        Attempt.of(component::getContext).ifPresent(context -> endSessionIfNeeded(event, context));
    }

    /**
     * Lets the filter map the event to its sampling key, then asks whether that key is blocked. It
     * is public and static so other code can apply the same rule without a repository.
     */
    public static Boolean filterEvent(EventRecord event, EventSamplingFilter filter) {
        String eventName = filter.resolveEventName(event);
        return filter.isBlocked(eventName);
    }

    /**
     * Flushes the batcher only when all three hold: the device has no network, no in-app message
     * is currently marked as shown, and the event is exactly "end_session". For example, an
     * end_session event logged offline with no dialog up calls flushEventsToQueue; the same event
     * online does nothing here.
     */
    private void endSessionIfNeeded(EventRecord event, Context context) {
        final boolean isNetworkDown = !DeeplinkUtils.isNetworkConnected(context);
        final boolean isInMessageBroadcast = AppStateHolder.Holder.INSTANCE.inAppMessageShown.get();

        if (isNetworkDown && !isInMessageBroadcast && event.eventName.equals("end_session")) {
            this.flushEventsToQueue();
        }
    }

    @Override
    public void sendAllEvents() {
        // Drives one batcher timer tick on demand. Like the two methods below, it is a no-op when
        // the batcher service cannot be obtained.
        Attempt.of(component::getEventBatcher).ifPresent(EventBatcher::onTimerTick);
    }

    @Override
    public void uploadEventsIfReady() {
        Attempt.of(component::getEventBatcher).ifPresent(EventBatcher::uploadIfReady);
    }

    @Override
    public void flushEventsToQueue() {
        Attempt.of(component::getEventBatcher).ifPresent(EventBatcher::flushToQueue);

    }

    @Override
    public void requestAppConfig() {
        // Runs the forget-me check with a no-op callback. A true result means the user has been
        // forgotten, and no config request is sent.
        boolean isForgottenUser = DeeplinkUtils.handleGdprForgetMe
                (preferences, () -> {});
        if(isForgottenUser) {return;}

        //All Stop
        if(DeeplinkUtils.isSelvedexAllStopped(preferences)) {
            AbxLog.d("SELVEDEX ALL STOP :: don't synchronize with server", false);
            return;
        }

        //LoadConfig
        AbxLog.d("Trying to get application settings..", false);
        AbxLog.d("requestAppConfig API called!", true);

        try {
            ApiClient appConfigApi = new ApiClient(new ApiClient.DeferredDeeplinkListener() {
                @Override
                public void onSuccess(String response, int responseCode) {
                    AbxLog.d("App-Config : connectSuccess ! : " + response, true);
                    S3ConfigHandler config = S3ConfigHandler.Holder.INSTANCE;

                    try {
                        // An empty or null body skips all parsing, and the singleton is then
                        // simply reloaded from the registry below.
                        if (!CommonUtils.isNullOrEmpty(response)) {
                            JSONObject jsonResponse = new JSONObject(response);

                            // A missing key yields -1, which leaves the stored value unchanged
                            // selvedex Pause
                            int responseSelvedexPause = config.getCodeIndex(jsonResponse, "red");
                            // The value under "red" sets selvedexPaused when it is 1. Any value
                            // other than -1 is persisted as a long, so a 0 explicitly unpauses.
                            if(responseSelvedexPause != -1) {
                                config.selvedexPaused = responseSelvedexPause == 1;
                                preferences.update(new DataItem(LONG_S3_CONFIG_SELVEDEX_PAUSE,
                                        (long) responseSelvedexPause, 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::SELVEDEX PAUSE : " + config.selvedexPaused, true);
                            }

                            //selvedex all stop
                            int responseSelvedexAllStop = config.getCodeIndex(jsonResponse, "blue");
                            // When "blue" is 1, all-stop also forces pause on and persists the
                            // pause key as 1. For example, "blue":1 stores 1 under both keys;
                            // "blue":0 stores 0 for all-stop and leaves the pause value from "red"
                            // alone.
                            if(responseSelvedexAllStop != -1) {
                                config.selvedexAllStop = responseSelvedexAllStop == 1;
                                if(config.selvedexAllStop) {
                                    config.selvedexPaused = true;
                                    preferences.update(new DataItem(LONG_S3_CONFIG_SELVEDEX_PAUSE,
                                            (long)responseSelvedexAllStop, 5, S3ConfigHandler.class.getName(), true));
                                }
                                preferences.update(new DataItem(LONG_S3_CONFIG_SELVEDEX_ALL_STOP,
                                        (long) responseSelvedexAllStop, 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::SELVEDEX ALL STOP : " + config.selvedexAllStop, true);
                            }

                            // AppScan part deprecated
                            int pinkScanPeriod = config.getCodeIndex(jsonResponse, "pink");
                            // "pink" and "yellow" are only persisted and logged as deprecated; no
                            // config field is set from them.
                            if(pinkScanPeriod != -1) {
                                preferences.update(new DataItem(LONG_S3_CONFIG_APP_SCAN_PERIOD,
                                        (long) pinkScanPeriod, 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("AbxApplicationScan:: DEPRECATED!!!", true);
                            }

                            int yellowScanStop = config.getCodeIndex(jsonResponse, "yellow");
                            if(yellowScanStop != -1) {
                                preferences.update(new DataItem(LONG_S3_CONFIG_APP_SCAN_STOP,
                                        (long) yellowScanStop, 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("AbxApplicationScan:: DEPRECATED!!!", true);
                            }

                            // Selvedex Property
                            int greenPropertyKeyMax = config.getCodeIndex(jsonResponse, "green");
                            // "green" sets propertyMaxSize in memory and is persisted as a long.
                            if(greenPropertyKeyMax != -1) {
                                config.propertyMaxSize = greenPropertyKeyMax;
                                preferences.update(new DataItem(LONG_S3_CONFIG_PROPERTY_KEY_MAX,
                                        (long) greenPropertyKeyMax, 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::PROPERTY MAX SIZE : " + config.propertyMaxSize, true);
                            }

                            // selvedex blocked Event Version
                            if(jsonResponse.has("white") && jsonResponse.get("white") instanceof JSONArray) {
                                 config.bannedEvents = (JSONArray)jsonResponse.get("white"); // Block List
                                    preferences.update(new DataItem(STRING_S3_CONFIG_BLOCKED_EVTLIST,
                                            config.bannedEvents.toString(), 5, S3ConfigHandler.class.getName(), true));
                                    AbxLog.d("CONFIG::BANNED LIST : " + config.bannedEvents.toString(), true);
                            }

                         // SKB
                            if(jsonResponse.has("beige") && jsonResponse.get("beige") instanceof String) {
                                config.skIpPort = (String)jsonResponse.get("beige");
                                if(config.skIpPort.length() != 17) {
                                    AbxLog.d("CONFIG::SK IP PORT : Wrong SK_IP_PORT!!", true);
                                } else {
                                    preferences.update(new DataItem(STRING_S3_CONFIG_SK_IP_PORT,
                                            config.skIpPort, 5, S3ConfigHandler.class.getName(), true));
                                    AbxLog.d("CONFIG::SK IP PORT : " + config.skIpPort, true);
                                }
                            }
                            // "brown" and "ivory" are stored as ints, not longs. The "ivory" value
                            // goes into skPingPeriodMs exactly as read and is persisted under the
                            // seconds key.
                            int skPingVersion = config.getCodeIndex(jsonResponse, "brown");
                            if(skPingVersion != -1) {
                                config.skPingVersion = skPingVersion;
                                preferences.update(new DataItem(INT_S3_CONFIG_SK_PING_VERSION,
                                    skPingVersion, 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::SK PING VER : " + config.skPingVersion, true);
                            }
                            int skPingPeriodSec = config.getCodeIndex(jsonResponse, "ivory");
                            if(skPingPeriodSec != -1) {
                                config.skPingPeriodMs = skPingPeriodSec;
                                preferences.update(new DataItem(INT_S3_CONFIG_SK_PING_PERIOD_SECOND,
                                        skPingPeriodSec, 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::SK PING PERIOD SEC : " + config.skPingPeriodMs, true);
                            }

                         //InAppMessage
                            int responseInAppMessageActive = config.getCodeIndex(jsonResponse, "purple");
                            if(responseInAppMessageActive != -1) {
                                config.inAppMessageActive = responseInAppMessageActive == 1;
                                preferences.update(new DataItem(LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE,
                                        (long)responseInAppMessageActive, 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::InAppMessage Active : " + config.inAppMessageActive, true);
                            }

                            //sampling Filter
                            if(jsonResponse.optJSONObject("eventSamplings") != null) {
                                JSONObject eventFilterData = jsonResponse.getJSONObject("eventSamplings");
                                preferences.update(new DataItem(
                                        STRING_S3_CONFIG_EVENT_SAMPLING_DATA, eventFilterData.toString(), 5,
                                        S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::EVENT SAMPLING FILTER : " + eventFilterData.toString(), true);
                            }
                            // Called once after every key has been handled. It is skipped when the
                            // body is empty or when a JSONException jumps to the catch, although
                            // writes made before the exception remain.
                            preferences.collect();
                        }
                    } catch (JSONException e) {
                        AbxLog.d("CONFIG : The format received from server is not valid. " +
                                "Can't create new JSONObject.", true);
                        AbxLog.d(Arrays.toString(e.getStackTrace()), true);
                    }
                    // Runs on every success path, including after a parse error, so the singleton
                    // always reflects the registry when the callback ends.
                    config.loadConfig(preferences);
                }

                @Override
                public void onFailure(int responseCode) {
                    // On failure, neither the registry nor the config singleton is changed; the
                    // failure is only logged.
                    AbxLog.w("AppSyncConfig Failed : Can not get S3 config.json file...." +
                            "  responseCode : " + responseCode, true);
                }
            });
            // The app key is formatted into the endpoint template. A missing key is formatted by
            // String.format as the text "null".
            String sdkConfigUrl = String.format(Endpoints.sdkConfigUrl,
                    preferences.getString(STRING_APPKEY, null));
            RequestBuilder builder = new RequestBuilder(preferences, appContext);
            builder.urlString = sdkConfigUrl;
            builder.requestMethod = RequestBuilder.HttpMethod.GET;
            appConfigApi.execute(builder);
        } catch (Exception e) {
            AbxLog.e("API Error: " + e.getMessage(), false);
        }
    }

    @Override
    public void requestGdprForgetMe() {
        try {
            ApiClient gdprApi = new ApiClient(new ApiClient.DeferredDeeplinkListener() {
                @Override
                public void onSuccess(String response, int responseCode) {
                    AbxLog.d("GDPR connect success!!", true);
                    preferences.update(new DataItem(
                            LONG_GDPR_FORGETME, 1L, 5, getClass().getName(), true));
                    preferences.update(
                            new DataItem(LONG_GDPR_FORGETME_SERVER_SYNC, 1l, 5, getClass().getName(), true));
                }

                @Override
                public void onFailure(int responseCode) {
                    AbxLog.d("GDPR connect failed!! responseCode : " + responseCode, true);
                    preferences.update(new DataItem(
                            LONG_GDPR_FORGETME, 1L, 5, getClass().getName(), true));
                    preferences.update(
                            new DataItem(LONG_GDPR_FORGETME_SERVER_SYNC, 0l, 5, getClass().getName(), true));
                }
            });

            // Building the body or formatting it with toString(4) can throw JSONException. The
            // catch below then logs the error and execute is never called, so neither flag is
            // written.
            final SubjectRequest rawJson = new ErasureRequestProvider(preferences).build();
            AbxLog.d("GDPRModel : " + rawJson.getJson().toString(4), true);
            RequestBuilder builder = new RequestBuilder(preferences, appContext).withBody(rawJson);
            gdprApi.execute(builder);

        } catch (Exception e) {
            AbxLog.e("API Error: " + e.getMessage(), false);
            AbxLog.e("GDPR Request Error: " + e.getMessage(), true);
        }

        // Runs whether or not the request could be dispatched, after any writes already made by a
        // callback that completed synchronously.
        preferences.collect();
    }

    @Override
    public void registerWifiKeepAlive() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            wifiRepeater = new SocketKeepAliveManager(preferences);
            connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            networkCallback = null;

            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            NetworkRequest request = builder.build();
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    // onAvailable and onLost are called on a system callback thread, not on either
                    // executor.
                    wifiRepeater.connect();
                }
                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    AbxLog.d("SKB:: Wifi is disconnected! Cancel repeat.", true);
                    wifiRepeater.stop();
                }
            };
            connectivityManager.registerNetworkCallback(request, networkCallback);
        }
    }

    @Override
    public void resetSessionFrequencyCap() {
        if(inAppExecutor == null || inAppExecutor.isShutdown()) {
            return;
        }
        inAppExecutor.submit(this::resetFrequencyCapPerSession);
    }

    @Override
    public void triggerInAppMessage(final String triggerEvent) {
        if(preferences.getLongOr(LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L) != 1) {
            return; //Blocked
        }

        if(inAppExecutor == null || inAppExecutor.isShutdown()) {
            return;
        }
        if(currentActivity == null || currentActivity.isFinishing()) {
            AbxLog.d("InAppMessage:: Can't use current activity!", true);
            return;
        }

        inAppExecutor.submit(() -> triggerInAppMessageNow(triggerEvent));
    }

    @Override
    public void dismissInAppDialog(Activity activity) {
        if(inAppDialog != null) {
            if(inAppDialog.isShowing() && activity != null && activity.equals(inAppDialog.getOwnerActivity())) {
                inAppDialog.dismiss();
            }
            inAppDialog = null;
        }
    }

    @Override
    public void shutdown() {
        if(inAppExecutor != null) {
            inAppExecutor.shutdown();
        }
        inAppMessageDao.dbHelper.getWritableDatabase().close();
    }

    @Override
    public void setCurrentActivity(final Activity activity) {
        if(inAppExecutor == null || inAppExecutor.isShutdown()) {
            return;
        }
        inAppExecutor.submit(() -> {currentActivity = activity;});
    }

    @Override
    public void clearCurrentActivity(final Activity activity) {
        if(inAppExecutor == null || inAppExecutor.isShutdown()) {
            return;
        }
        inAppExecutor.submit(() -> {
            if(currentActivity != null && currentActivity == activity) {
                currentActivity = null;
            }
        });
    }

    @Override
    public void fetchInAppMessages(Completion<Result<Empty>> response) {
        if(preferences.getLongOr(LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L) != 1) {
            response.handle(Error.of("InAppMessage is not active!"));
            return;
        }
        AbxLog.d("inAppMessageApiConnection start ::: ", true);
        try {
            ApiClient inAppMessageApiClient = new ApiClient(new ApiClient.DeferredDeeplinkListener() {
                @Override
                public void onSuccess(String response2, int responseCode) {
                    AbxLog.d("Terminated inAppMessageApiConnection", true);
                    AbxLog.d("inAppMessageApiConnection connectSuccess !! response: " + response2, true);

                    // The executor is checked again here because it may have been shut down, for
                    // example by deleteAllLocalData, between sending the request and getting the
                    // reply.
                    if(inAppExecutor != null && !inAppExecutor.isShutdown()) {
                        inAppExecutor.submit(() -> {
                            try {
                                inAppMessageDao.insertApiResponse(response2);
                                response.handle(Success.empty());
                            } catch(Exception e) {
                                AbxLog.d("inserApiResponse2Table jsonerror : " + e, true);
                                response.handle(Error.of(e));
                            }
                        });
                    } else {
                        response.handle(Error.of("inAppMessageExecutorService is null or shutdowned"));
                    }
                }

                @Override
                public void onFailure(int responseCode) {
                    AbxLog.d("Terminated inAppMessageApiConnection", true);
                    AbxLog.d("inAppMessageApiConnection connectFail !! ", true);
                    response.handle(Error.of("inAppMessageApiConnection connectFail !!"));
                }
            });

            final InAppMessageRequest rawJson = new InAppMessageFetchProvider(
                    preferences, appContext, deviceInfoCollector, component, new JSONArray()).build();
            AbxLog.d("inAppMessageRequest: " + rawJson.getJson().toString(4), true);
            AbxLog.d("inAppMessageRequest: " + Endpoints.inAppCampaignsUrl, true);

            //Generate headers
            String token = preferences.getString(STRING_IN_APP_MESSAGE_TOKEN, null);

            HashMap<String, String> headers = new HashMap<>();
            if(token != null) {
                // The Authorization header is sent only when a token has been stored; otherwise
                // the header map stays empty.
                headers.put("Authorization", token);
            }

            RequestBuilder builder = new RequestBuilder(preferences, appContext);
            builder.header = headers;
            RequestBuilder requestBuilder = builder.withBody(rawJson);
            if(inAppExecutor != null && !inAppExecutor.isShutdown()) {
                // execute is called on the executor thread, so the network call is ordered after
                // any in-app task queued before it.
                inAppExecutor.submit(() -> inAppMessageApiClient.execute(requestBuilder));
            } else {
                AbxLog.d("inAppMessageExecutorService is null or shutdowned", true);
                response.handle(Error.of("inAppMessageExecutorService is null or shutdowned"));
            }
        } catch (JSONException e) {
            AbxLog.e("inAppMessageApiConnection Request Error: " + e.getMessage(), true);
            response.handle(Error.of(e));
        }
    }

    @Override
    public void getAllInAppMessages(final Completion<Result<List<DfnInAppMessage>>> response) {
        if(inAppMessageDao == null) {
            response.handle(Error.of("InAppMessageDAO is null!"));
            return;
        }

        if(inAppExecutor == null || inAppExecutor.isShutdown()) {
            response.handle(Error.of("inAppMessageExecutorService is null or shutdowned"));
            return;
        }

        inAppExecutor.submit(() -> loadInAppMessages(response));
    }

    @Override
    public void deleteAllInAppMessageDBContents() {
        if(inAppMessageDao == null) {
            return;
        }

        if(inAppExecutor==null || inAppExecutor.isShutdown()) {
            return;
        }
        inAppExecutor.submit(this::clearInAppMessageTables);
    }

    /**
     * Opens the given campaign at once, with the same active-flag, executor and activity
     * preconditions as triggerInAppMessage.
     */
    @Override
    public void openInAppMessage(final String campaignId, final Completion<Result<Empty>> response) {
        if(preferences.getLongOr(LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L) != 1) {
            response.handle(Error.of("InAppMessage is not active!"));
            return;
        }

        if(inAppExecutor == null || inAppExecutor.isShutdown()) {
            response.handle(Error.of("inAppMessageExecutorService is null or shutdowned"));
            return;
        }
        if(currentActivity == null || currentActivity.isFinishing()) {
            AbxLog.d("InAppMessage:: Can't use current activity!", true);
            response.handle(Error.of("InAppMessage:: Can't use current activity!"));
            return;
        }
        // The queued task checks the activity again and also refuses when a message is already
        // shown, reporting each refusal through the completion.
        inAppExecutor.submit(() -> openInAppMessageNow(response, campaignId));
    }

    @Override
    public Result<Empty> deleteUserData(String userId) {
        try {
            SdkEventRequest deleteModel = new DeleteRestartModelProvider(
                    component, userId, SdkEventRequest.EventType.DELETE).build();
            AbxLog.d(deleteModel.getJson().toString(4), true);
            AbxLog.d(deleteModel.getId(), true);

            RequestBuilder builder = new RequestBuilder(preferences, appContext).withBody(deleteModel);
            // send returns the Result directly, so this blocks the calling thread until the server
            // replies or fails.
            final Result<ApiClient.ResponseBody> result = new ApiClient().send(builder);

            result.onSuccess(given -> {
                AbxLog.d("Delete User Data API connect success!!", true);
                deleteAllLocalData(true);
            }).onFailure(error -> {
                AbxLog.w("Delete User Data API connect failed!!", true);
                deleteAllLocalData(false);
            });

            return result.isSucceeded() ? Success.empty() : Error.of("Delete API Request Error");
        } catch (Exception e) {
            AbxLog.e("Delete API Request Error: " + e.getMessage(), true);
            return Error.of(e);
        }
    }
    /**
     * Tears down everything local in a fixed order. It first stops the DAO executor, then deletes
     * image files and drops the five in-app tables, then stops the in-app executor and forgets the
     * activity. Next it drops the ActionHistory table and stops its executor. Finally it empties
     * the registry, unregisters the Wi-Fi callback and writes back the stopped flags plus the two
     * keys. If isSynced is false while the state is already DELETE_NOT_SYNCED, it returns without
     * touching anything.
     */
    public void deleteAllLocalData(boolean isSynced) {
        if(DeeplinkUtils.getDrState(preferences) == SyncRequest.DELETE_NOT_SYNCED && !isSynced) {
            AbxLog.e("Delete API failed again!", true);
            return;
        }
        // Both keys are read before the registry is emptied below, so they can be written back at
        // the end; buildRestartModel later reads the app key from the registry.
        final String appKey = preferences.getString(STRING_APPKEY,  null);
        final String secretKey = preferences.getString(STRING_SECRETKEY,  null);

        // InAppMessage / delete
        InAppMessageDao endDao = inAppMessageDao;
        // shutdownNow interrupts the DAO's worker and discards its queued tasks before the files
        // and tables are removed. It does not wait for a task that is already running.
        endDao.executor.shutdownNow();
        boolean isDbAvailable = true;
        try {
            // An exception here is taken to mean the database is already gone, and the drop
            // statements below are skipped.
            endDao.deleteAllImageFiles();
        } catch (Exception e) {
            AbxLog.d("InAppMessage DB is already deleted", true);
            isDbAvailable = false;
        }
        if(isDbAvailable) {
            InAppMessageDatabase dbHelper = endDao.dbHelper;
            SQLiteDatabase endDb = dbHelper.getWritableDatabase();
            // These are the same five tables, through the same helper objects, that finishRestart
            // recreates with createSql.
            endDb.execSQL(dbHelper.inAppMessageTable.dropSql());
            endDb.execSQL(dbHelper.triggersTable.dropSql());
            endDb.execSQL(dbHelper.availableTimeTable.dropSql());
            endDb.execSQL(dbHelper.currentFrequencyTable.dropSql());
            endDb.execSQL(dbHelper.imageTable.dropSql());
            AbxLog.d("InAppMessage Database is deleted", true);
        }

        // Executor Service Shutdown
        if(inAppExecutor != null) {
            // Queued in-app tasks are discarded, so completions they would have called are never
            // invoked.
            inAppExecutor.shutdownNow();
        }
        currentActivity = null;

        // ActionHistory / Delete
        ActionHistoryStore actionHistoryDao = actionHistoryManager;
        try {
            SQLiteDatabase actionDb = actionHistoryDao.dbHelper.getWritableDatabase();
            // Dropped with raw SQL. finishRestart recreates the table with CREATE TABLE IF NOT
            // EXISTS and the same name.
            actionDb.execSQL("DROP TABLE IF EXISTS ActionHistory");
            AbxLog.d("ActionHistory Database is deleted", true);

        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
        // Executor Service Shutdown
        if(actionHistoryExecutor != null) {
            // As with the in-app executor, pending action history tasks are discarded and their
            // completions never fire.
            actionHistoryExecutor.shutdownNow();
        }

        // All Stop
        DataRegistry store = preferences;
        // The registry's maps are replaced with new empty instances and its backing store is
        // cleared, so every key and listener is gone before the writes below.
        store.entries = new ConcurrentHashMap<>();
        store.listeners = new HashMap<>();
        store.store.clear();

        // SKB
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The callback registered in registerWifiKeepAlive() is unregistered here, so the
            // keep-alive no longer reacts to Wi-Fi changes after a delete.
            connectivityManager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        }

        // Marks the SDK as stopped. The sync flag on the next line records whether the server
        // accepted the delete.
        preferences.update(new DataItem(BOOLEAN_IS_SDK_STOPPED, true, 5, RepositoryImpl.class.getName(), true));
        preferences.update(new DataItem(BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC, isSynced, 5, RepositoryImpl.class.getName(), true));
        // The saved app key and secret are put back so a later restart request can still be built
        // and authenticated.
        preferences.update(new DataItem(STRING_APPKEY, appKey, 5, RepositoryImpl.class.getName(), true));
        preferences.update(new DataItem(STRING_SECRETKEY, secretKey, 5, RepositoryImpl.class.getName(), true));
        preferences.collect();
    }

    @Override
    public Result<Empty> restartSdk(String userId) {
        try {
            SdkEventRequest requestModel = buildRestartModel(userId);
            AbxLog.d(requestModel.getJson().toString(4), true);
            AbxLog.d(requestModel.getId(), true);

            RequestBuilder builder = new RequestBuilder(preferences, appContext).withBody(requestModel);
            final Result<ApiClient.ResponseBody> result = new ApiClient().send(builder);

            result.onSuccess(given -> {
                AbxLog.d("Restart SDK API connect success!!", true);
                finishRestart(true);
            }).onFailure(error -> {
                AbxLog.w("Restart SDK API connect failed!!", true);
                finishRestart(false);
            });

            return result.isSucceeded() ? Success.empty() : Error.of("Restart API Request Error");
        } catch (Exception e) {
            AbxLog.e("Restart API Request Error: " + e.getMessage(), true);
            return Error.of(e);
        }
    }
    /**
     * Chooses the restart body from the stored state. NORMAL sends a plain RESTART event.
     * INIT_RESTART_NOT_SYNCED rebuilds an INITIALIZE request by hand from values kept in the
     * registry, so a retry sends the same data as the first attempt. Any other state uses the
     * provider's own INITIALIZE build.
     */
    public SdkEventRequest buildRestartModel(String userId) {
        if (DeeplinkUtils.getDrState(preferences) == SyncRequest.NORMAL) {
            return new DeleteRestartModelProvider(
                    component, userId, SdkEventRequest.EventType.RESTART).build();
        } else {
            DeleteRestartModelProvider provider =
                    new DeleteRestartModelProvider(component, userId, SdkEventRequest.EventType.INITIALIZE);
            if(DeeplinkUtils.getDrState(preferences) == SyncRequest.INIT_RESTART_NOT_SYNCED) {
                // Both collectors run before the store reads below, as in build()
                provider.collectorTask.collect();
                provider.deviceInfoCollector.collectDeviceInfo();
                // Build the user identity
                UserIdentity identity = new UserIdentity(
                        provider.store.getString(DataKey.STRING_ADID, null),
                        provider.store.getString(DataKey.STRING_GAID, null),
                        provider.store.getString(DataKey.STRING_UUID, null),
                        provider.store.getString(DataKey.STRING_IDFA, null),
                        provider.store.getString(DataKey.STRING_IDFV, null),
                        provider.store.getString(DataKey.STRING_IGAW_ID, null),
                        provider.store.getBooleanOr(DataKey.BOOLEAN_AD_ID_OPT_OUT, false),
                        provider.store.getString(DataKey.STRING_DEVICE_ID, null),
                        provider.store.getString(DataKey.STRING_REGISTRATION_ID, null),
                        provider.store.getBooleanOr(DataKey.BOOLEAN_IS_PUSH_ENABLE, false),
                        false
                );

                // The datetime comes from the stored init-restart time rather than the current
                // clock, so a retried request keeps the time of the original attempt.
                final String eventDatetime = provider.store.getString(STRING_INIT_RESTART_EVENT_DATETIME, null);
                final String prevId = provider.store.getString(STRING_LAST_OPEN_ID, null);
                final String appKey = provider.store.getString(DataKey.STRING_APPKEY, null);

                // STRING_PREV_ID is cleared while the event model is built and then set to the
                // last open id read above, not to whatever it held before. If a JSONException
                // skips that write-back, it stays null.
                provider.store.update(new DataItem(
                        STRING_PREV_ID, null, 5, DeleteRestartModelProvider.class.getName(), true));
                // Build the json
                JSONObject rawJson = new JSONObject();
                // This is the same object as rawJson, so "common" and "evt" are both written into
                // the one object that becomes the request's event JSON.
                JSONObject eventJson = rawJson;
                try {
                    final EventRecord eventData = new EventRecord(
                            prevId, null, "abx", "", null, 0L, 0L, eventDatetime);
                    final RequestCommon common = new DeviceInfoProvider(
                            provider.store, provider.context, provider.deviceInfoCollector).build();
                    // Built with DefaultStateSource instead of the user property store, so this
                    // payload does not draw on the current user properties.
                    EventPayloadBuilder maker = new EventPayloadBuilder(new StateSource.DefaultStateSource(),
                            provider.store);
                    maker.event = eventData;
                    UserSessionState eventModel = maker.build();
                    rawJson.put("common", common.getJson());
                    eventJson.put("evt", eventModel.getJson());

                    // Restore the last id
                    provider.store.update(new DataItem(
                            STRING_PREV_ID, prevId, 5, DeleteRestartModelProvider.class.getName(), true));
                } catch (JSONException e) {
                    AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                }

                return new SdkEventRequest(identity, provider.userId, provider.eventType, eventDatetime, eventJson, appKey);


            } else {
                return provider.build();
            }
        }
    }
    /**
     * Records the result of a restart. A repeated failure while the state is
     * INIT_RESTART_NOT_SYNCED changes nothing. On success, it clears the stored init-restart
     * datetime and, if the state is not NORMAL, recreates everything deleteAllLocalData tore down.
     * In both remaining cases, the stopped flag is then set to false. After a first failure, that
     * flag says the SDK is running while executors and tables are left as they are.
     */
    public void finishRestart(boolean isSynced) {
        if(DeeplinkUtils.getDrState(preferences) == SyncRequest.INIT_RESTART_NOT_SYNCED && !isSynced) {
            AbxLog.e("Initialize restart failed again!", true);
            return;
        }
        if(isSynced) {
            preferences.update(new DataItem(
                    STRING_INIT_RESTART_EVENT_DATETIME, null, 5, RepositoryImpl.class.getName(), true));
            if(DeeplinkUtils.getDrState(preferences) != SyncRequest.NORMAL) {
                // Restart InAppMessage
                InAppMessageDao inAppMessageDao = this.inAppMessageDao;
                // A new DAO executor replaces the one deleteAllLocalData shut down with
                // shutdownNow, since an executor cannot be restarted.
                inAppMessageDao.executor = Executors.newSingleThreadExecutor();
                InAppMessageDatabase dbHelper = inAppMessageDao.dbHelper;
                SQLiteDatabase startDb = dbHelper.getWritableDatabase();
                // These createSql statements recreate the same five tables that deleteAllLocalData
                // drops.
                startDb.execSQL(dbHelper.inAppMessageTable.createSql());
                startDb.execSQL(dbHelper.triggersTable.createSql());
                startDb.execSQL(dbHelper.availableTimeTable.createSql());
                startDb.execSQL(dbHelper.currentFrequencyTable.createSql());
                startDb.execSQL(dbHelper.imageTable.createSql());
                AbxLog.d("InAppMessage Database is created", true);

                // A new in-app executor. currentActivity stays null until the next
                // setCurrentActivity call is queued on it.
                inAppExecutor = Executors.newSingleThreadExecutor();

                // ActionHistory / Create
                ActionHistoryStore actionHistoryDao = actionHistoryManager;
                try {
                    SQLiteDatabase actionDb = actionHistoryDao.dbHelper.getWritableDatabase();
                    // IF NOT EXISTS makes this a no-op when the table survived, for example when
                    // the earlier drop threw and was only logged.
                    actionDb.execSQL("CREATE TABLE IF NOT EXISTS ActionHistory (HistoryId TEXT UNIQUE, ActionType TEXT ,TimeStamp INT, StepId TEXT, CycleTime TEXT, Contents TEXT, CampaignRevisionNO INT, CampaignId TEXT, GroupCode TEXT, IsServerSynced INT DEFAULT 0, IsRead INT DEFAULT 0)");
                    AbxLog.d("ActionHistory Database is created", true);
                } catch (Exception e) {
                    AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                }
                actionHistoryExecutor = Executors.newSingleThreadExecutor();
            }
        }
        // All Stop
        preferences.update(new DataItem(BOOLEAN_IS_SDK_STOPPED, false, 5, RepositoryImpl.class.getName(), true));
        // Stores the inverse of isSynced, so a synced restart writes false here and an unsynced
        // one writes true.
        preferences.update(new DataItem(BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC, !isSynced, 5, RepositoryImpl.class.getName(), true));
        preferences.collect();
    }

    @Override
    public void fetchActionHistoryFromServer(@Nullable String uidHash, ActionHistoryIdType idType, List<String> eventTypes,
            final Completion<Result<List<ActionHistory>>> response) {
        if(actionHistoryExecutor == null || actionHistoryExecutor.isShutdown()) {
            response.handle(Error.of("actionHistoryExecutor is not available now!"));
            return;
        }
        actionHistoryExecutor.submit(() -> fetchActionHistoriesFromServer(idType, eventTypes, uidHash, response));
    }

    @Override
    public void insertPushData(String pushContents) {
        if(actionHistoryExecutor == null || actionHistoryExecutor.isShutdown()) {
            return;
        }
        actionHistoryExecutor.submit(() -> saveParsedPushNotification(pushContents));
    }

    @Override
    public void getActionHistory(int skip, int limit, List<String> eventTypes, final Completion<Result<List<ActionHistory>>> response) {
        if(actionHistoryExecutor == null || actionHistoryExecutor.isShutdown()) {
            response.handle(Error.of("actionHistoryExecutor is not available now!"));
            return;
        }
        actionHistoryExecutor.submit(() -> queryActionHistoriesPaged(response, skip, limit, eventTypes));
    }

    @Override
    public void getAllActionHistory(List<String> eventTypes, final Completion<Result<List<ActionHistory>>> response) {
        if(actionHistoryExecutor == null || actionHistoryExecutor.isShutdown()) {
            response.handle(Error.of("actionHistoryExecutor is not available now!"));
            return;
        }
        actionHistoryExecutor.submit(() -> queryActionHistoriesByTypes(response, eventTypes));
    }

    @Override
    public void deleteActionHistory(@Nullable String uidHash, String historyId, long timestamp, final Completion<Result<Empty>> response) {
        if(actionHistoryExecutor == null || actionHistoryExecutor.isShutdown()) {
            response.handle(Error.of("actionHistoryExecutor is not available now!"));
            return;
        }
        actionHistoryExecutor.submit(() -> deleteActionHistoryAndSync(historyId, timestamp, response, uidHash));
    }

    @Override
    public void deleteAllActionHistory(@Nullable String uidHash, @Nullable ActionHistoryIdType idType, final Completion<Result<Empty>> response) {
        if(actionHistoryExecutor == null || actionHistoryExecutor.isShutdown()) {
            response.handle(Error.of("actionHistoryExecutor is not available now!"));
            return;
        }
        actionHistoryExecutor.submit(() -> deleteAllActionHistoryAndSync(response, idType, uidHash));
    }

    @Override
    public void clearSyncedActionHistoryInLocalDB(final Completion<Result<Empty>> response) {
        if(actionHistoryExecutor == null || actionHistoryExecutor.isShutdown()) {
            response.handle(Error.of("actionHistoryExecutor is not available now!"));
            return;
        }
        // The store's own Result is passed straight to the completion, so a query failure reaches
        // the caller with whatever error the store produced.
        actionHistoryExecutor.submit(() -> response.handle(actionHistoryManager.clearSyncedActionHistories()));
    }

    @Override
    public void clearAllActionHistoryInLocalDB() {
        if(actionHistoryExecutor == null || actionHistoryExecutor.isShutdown()) {
            return;
        }
        // Fire-and-forget: the outcome is only logged by clearAllActionHistoryLocally.
        actionHistoryExecutor.submit(this::clearAllActionHistoryLocally);
    }


    /**
     * Removes image files and rows first, then messages, triggers, available times and the current
     * frequency rows. It then sets the stored expiry minutes to 0 and clears the stored checksum.
     * An exception stops the sequence at that point and is only printed, so later tables and both
     * registry values may be left untouched.
     */
    private void clearInAppMessageTables() {
        InAppMessageDao inAppMessageDao = this.inAppMessageDao;
        
        try {
            inAppMessageDao.deleteAllImageFiles();
            int deletedImageRows = inAppMessageDao.dbHelper.getWritableDatabase().delete("Image", null, null);
            AbxLog.d("deleteAllImageTable: Deleted row count = " + deletedImageRows, true);
            inAppMessageDao.deleteAllInAppMessages();
            inAppMessageDao.deleteAllTriggers();
            inAppMessageDao.deleteAllAvailableTimes();
            int deletedFrequencyRows = inAppMessageDao.dbHelper.getWritableDatabase().delete("CurrentFrequency", null, null);
            AbxLog.d("deleteAllCurrentFrequencyCapTable: Deleted row count = " + deletedFrequencyRows, true);

            inAppMessageDao.registry.update(new DataItem(
                    INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, 0, 5, InAppMessageDao.class.getName(), true));
            inAppMessageDao.registry.update(new DataItem(STRING_IN_APP_MESSAGE_CHECKSUM, null, 5, InAppMessageDao.class.getName(), true));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads every row of InAppMessage and, for each campaign, looks up its portrait and landscape
     * image info and its triggers. It combines these into one DfnInAppMessage. The portrait image
     * map also supplies the sticky click action. A missing map leaves its bitmap, URL, download
     * flag and click action null. Any exception discards the partial list and reports an Error,
     * and the cursor is closed on both paths.
     */
    private void loadInAppMessages(final Completion<Result<List<DfnInAppMessage>>> response) {
        InAppMessageDao inAppMessageDao = this.inAppMessageDao;
        List<DfnInAppMessage> dfnInAppMessages = new ArrayList<>();
        Result<List<DfnInAppMessage>> result;
        Cursor cursor = null;
        try {
            SQLiteDatabase inAppDb = inAppMessageDao.dbHelper.getReadableDatabase();
            cursor = inAppDb.query("InAppMessage", new String[]{
                    "CampaignId", "PortraitAvailable", "LandscapeAvailable",
                    "TimezoneOffset", "TimezoneType", "Type", "Layout", "html",
                    "BgStyleBgColor", "BgStyleOverlayColor", "ContentsText", "ContentsButtons",
                    "DefaultCloseButtonColor", "DefaultCloseButtonBgColor",
                    "StickyBannerOption", "ScrollableImageOption",
                    "StartDateTime", "EndDateTime", "ExternalAttr", "ExtConfig"
            }, null, null, null, null, null);
            while (cursor.moveToNext()) {
                String inappCampaignId = cursor.getString(cursor.getColumnIndex("CampaignId"));

                // Image info is looked up per campaign and orientation, so each row costs two
                // extra lookups plus one trigger query.
                HashMap<String, Object> mapPortraitImage = inAppMessageDao.getImageInfo(inappCampaignId, "portrait", false);
                HashMap<String, Object> mapLandscapeImage = inAppMessageDao.getImageInfo(inappCampaignId, "landscape", false);


                String sticky_clickAction = null;
                if (mapPortraitImage != null) {
                    sticky_clickAction = (String) mapPortraitImage.get("clickAction");
                }
                String type = cursor.getString(cursor.getColumnIndex("Type"));
                String layout = cursor.getString(cursor.getColumnIndex("Layout"));
                Bitmap portrait_imageBitmap = mapPortraitImage == null ? null : (Bitmap) mapPortraitImage.get("imageBitmap");
                String portrait_imageURL = mapPortraitImage == null ? null : (String) mapPortraitImage.get("imageURL");
                Boolean portrait_isDownLoaded = mapPortraitImage == null ? null : (Boolean) mapPortraitImage.get("isDownLoaded");
                Bitmap landscape_imageBitmap = mapLandscapeImage == null ? null : (Bitmap) mapLandscapeImage.get("imageBitmap");
                String landscape_imageURL = mapLandscapeImage == null ? null : (String) mapLandscapeImage.get("imageURL");
                Boolean landscape_isDownLoaded = mapLandscapeImage == null ? null : (Boolean) mapLandscapeImage.get("isDownLoaded");

                String bgStyleBgColor = cursor.getString(cursor.getColumnIndex("BgStyleBgColor"));
                String bgStyleOverlayColor = cursor.getString(cursor.getColumnIndex("BgStyleOverlayColor"));
                String contentsText = cursor.getString(cursor.getColumnIndex("ContentsText"));
                String contentsButtons = cursor.getString(cursor.getColumnIndex("ContentsButtons"));
                String defaultCloseButtonColor = cursor.getString(cursor.getColumnIndex("DefaultCloseButtonColor"));
                String defaultCloseButtonBgColor = cursor.getString(cursor.getColumnIndex("DefaultCloseButtonBgColor"));
                String stickyBannerOption = cursor.getString(cursor.getColumnIndex("StickyBannerOption"));
                String scrollableImageOption = cursor.getString(cursor.getColumnIndex("ScrollableImageOption"));
                long startDateTime = cursor.getLong(cursor.getColumnIndex("StartDateTime"));
                long endDateTime = cursor.getLong(cursor.getColumnIndex("EndDateTime"));

                String externalAttr = CommonUtils.convertNullStringToNull(cursor.getString(cursor.getColumnIndex("ExternalAttr")));
                String extConfig = CommonUtils.convertNullStringToNull(cursor.getString(cursor.getColumnIndex("ExtConfig")));

                List<DfnIAMTrigger> triggers = inAppMessageDao.getTriggers(inappCampaignId);
                DfnInAppMessage inAppMessage = new DfnInAppMessage(inappCampaignId, type, layout,
                        portrait_imageBitmap, portrait_imageURL, portrait_isDownLoaded,
                        landscape_imageBitmap, landscape_imageURL, landscape_isDownLoaded, sticky_clickAction,
                        bgStyleBgColor, bgStyleOverlayColor, contentsText, contentsButtons,
                        defaultCloseButtonColor, defaultCloseButtonBgColor, stickyBannerOption, scrollableImageOption,
                        startDateTime, endDateTime, externalAttr, extConfig, triggers);
                dfnInAppMessages.add(inAppMessage);
            }
            // Closed before the success result is built; the catch below closes it on the error
            // path.
            cursor.close();
            result = Success.of(dfnInAppMessages);
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            result = Error.of(e);
        }
        // The completion is called on the in-app executor thread, not on the caller's thread.
        response.handle(result);
    }

    /**
     * Runs on the in-app executor. It checks the activity again and refuses when a message is
     * already marked as shown, so only one dialog is up at a time. The current orientation then
     * decides whether the portrait or landscape variant is loaded for the trigger event, and if no
     * message matches, nothing happens. Only NullPointerException is caught here; any other
     * exception is captured by the executor's Future from submit and goes unreported.
     */
    private void triggerInAppMessageNow(String triggerEvent) {
        if(currentActivity == null || currentActivity.isFinishing()) {
            AbxLog.d("InAppMessage:: Can't use current activity!", true);
            return;
        }
        if(AppStateHolder.Holder.INSTANCE.inAppMessageShown.get()) {
            AbxLog.d("InAppMessage already shown", true);
            return;
        }

        try {
            boolean isPortrait = currentActivity.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT;
            DfnInAppMessage message = inAppMessageDao.getInAppMessageByTriggerEvent(triggerEvent, isPortrait);
            if (message != null) {
                // The created dialog is kept so dismissInAppDialog can dismiss it later.
                inAppRenderer.getFactory(message).createInAppMessage(currentActivity, message, ad -> inAppDialog = ad);
            }
        } catch (NullPointerException e) {
            AbxLog.e("triggerInAppMessage: nullpointerException" + Arrays.toString(e.getStackTrace()), true);
        }
    }

    /**
     * Sets CurrentFrequencyCapPerSession to 0 on every row of CurrentFrequency. update returns the
     * number of rows changed, so any result other than -1 is logged as success, including 0 when
     * the table is empty.
     */
    private void resetFrequencyCapPerSession() {
        SQLiteDatabase inAppDb = inAppMessageDao.dbHelper.getWritableDatabase();
        ContentValues inappValues = new ContentValues();
        inappValues.put("CurrentFrequencyCapPerSession", 0);

        long count = inAppDb.update("CurrentFrequency", inappValues, null, null);
        if (count == -1) {
            AbxLog.d("resetFrequencyCapPerSessionQuery: resetFrequencyCapPerSession Fail!", true);
        } else {
            AbxLog.d("resetFrequencyCapPerSessionQuery: resetFrequencyCapPerSession SUCCESS", true);
        }
    }

    /**
     * The campaign-id counterpart of triggerInAppMessageNow. It runs on the in-app executor with
     * the same activity and already-shown checks, but reports every outcome through the
     * completion: no activity, already shown, no stored message for the id, or a
     * NullPointerException. Success is reported once createInAppMessage returns.
     */
    private void openInAppMessageNow(final Completion<Result<Empty>> response, String campaignId) {
        if(currentActivity == null || currentActivity.isFinishing()) {
            AbxLog.d("InAppMessage:: Can't use current activity!", true);
            response.handle(Error.of("InAppMessage:: Can't use current activity!"));
            return;
        }
        boolean isInAppMessageShown = AppStateHolder.Holder.INSTANCE.inAppMessageShown.get();
        if (isInAppMessageShown) {
            AbxLog.d("InAppMessage already shown", true);
            response.handle(Error.of("InAppMessage already shown"));
            return;
        }

        try {
            boolean isPortrait = currentActivity.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT;
            DfnInAppMessage message = inAppMessageDao.getInAppMessageByCampaignId(campaignId, isPortrait);
            if (message != null) {
                inAppRenderer.getFactory(message).createInAppMessage(currentActivity, message,  ad -> inAppDialog = ad);
                response.handle(Success.empty());
            } else {
                response.handle(Error.of("InAppMessage is null."));
            }
        } catch (NullPointerException e) {
                AbxLog.e("openInAppMessage: " + "NullPointerException" + Arrays.toString(e.getStackTrace()), true);
                response.handle(Error.of(e));
        }
    }


    /**
     * Deletes every row of ActionHistory. The "1" where clause matches all rows, so the call
     * returns how many were deleted. The outcome is only logged, because this path has no
     * completion.
     */
    private void clearAllActionHistoryLocally() {
        ActionHistoryStore dbManager = actionHistoryManager;
        Result<Empty> resultError;
        try {
            SQLiteDatabase db = dbManager.dbHelper.getWritableDatabase();
            int deletedRows = db.delete("ActionHistory", "1", null);
            AbxLog.d("clearAllActionHistoryInLocalDB: Deleted row count = "+deletedRows, true);
            resultError = Success.empty();
        } catch (Exception e) {
            resultError = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
        resultError.onSuccess((Completion<Empty>) it ->
                AbxLog.d("clearAllActionHistoryInLocalDB onSuccess!", true)
        ).onFailure(error ->
                AbxLog.d("clearAllActionHistoryInLocalDB onFailure: " + error.getMessage(), true)
        );
    }

    /**
     * Clears local rows through clearSyncedActionHistories, then asks the server to delete every
     * history for the given id type. A local failure stops before any request is sent. The request
     * is built with no history id and a zero timestamp, and uidHash becomes the Authorization
     * header when present. The completion reports DELETE_REMOTE_DB_FAIL_ERROR when the server call
     * fails, even though the local clear has already happened.
     */
    private void deleteAllActionHistoryAndSync(final Completion<Result<Empty>> response, ActionHistoryIdType idType, String uidHash) {
        Result<Empty> resultError = actionHistoryManager.clearSyncedActionHistories();
        if(!resultError.isSucceeded()) {
            response.handle(ActionHistoryError.SQLITE_QUERY_ERROR.getError());
            return;
        }

        ActionHistoryId actionHistoryAPIModel = null;
        try {
            final ActionHistoryProvider builder = new ActionHistoryProvider(
                    preferences, appContext, deviceInfoCollector,
                    component, idType, null, 0L);
            actionHistoryAPIModel = builder.build();

        } catch (Exception e) {
            response.handle(Error.of(e));
            return;
        }
        if(actionHistoryAPIModel == null) {
            response.handle(ActionHistoryError.NULL_ACTION_HISTORY_API_MODEL_ERROR.getError());
            return;
        }
        HashMap<String, String> headers = new HashMap<>();
        if(uidHash != null) {
            headers.put("Authorization", uidHash);
        }
        RequestBuilder builder = new RequestBuilder(preferences, appContext);
        builder.header = headers;
        // delete returns the builder set up for a DELETE with this body, so the variable is
        // reassigned to that result.
        builder = builder.delete(actionHistoryAPIModel);

        try {
            AbxLog.d(actionHistoryAPIModel.getJson().toString(4), true);
            AbxLog.d(actionHistoryAPIModel.getId(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Synchronous send on the executor thread, so the completion is called before this task
        // ends.
        Result<ApiClient.ResponseBody> responseResult = new ApiClient().send(builder);
        responseResult.onSuccess(given -> {
            AbxLog.d("deleteAllActionHistory connect success!!", true);
            response.handle(Success.empty());
        }).onFailure(error -> {
            AbxLog.d("deleteAllActionHistory connect failed!!", true);
            response.handle(ActionHistoryError.DELETE_REMOTE_DB_FAIL_ERROR.getError());
        });
    }

    /**
     * Deletes one history locally by id and timestamp, then sends the matching delete to the
     * server with no id type set. The local row is removed before the request, so a server failure
     * reported as DELETE_REMOTE_DB_FAIL_ERROR leaves it deleted locally. A local failure returns
     * SQLITE_QUERY_ERROR without sending anything.
     */
    private void deleteActionHistoryAndSync(String actionId, long timestamp, final Completion<Result<Empty>> response, String uidHash) {
        Result<Empty> resultError;
        try {
            actionHistoryManager.dbHelper.deleteActionHistory(actionId, timestamp);
            resultError = Success.empty();
        } catch (Exception e) {
            resultError = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
        if(!resultError.isSucceeded()) {
            response.handle(ActionHistoryError.SQLITE_QUERY_ERROR.getError());
            return;
        }

        ActionHistoryId actionHistoryAPIModel = null;
        try {
            final ActionHistoryProvider builder = new ActionHistoryProvider(
                    preferences, appContext, deviceInfoCollector,
                    component, null, actionId, timestamp);
            actionHistoryAPIModel = builder.build();
        } catch (Exception e) {
            response.handle(Error.of(e));
            return;
        }
        if(actionHistoryAPIModel == null) {
            response.handle(ActionHistoryError.NULL_ACTION_HISTORY_API_MODEL_ERROR.getError());
            return;
        }
        HashMap<String, String> headers = new HashMap<>();
        if(uidHash != null) {
            headers.put("Authorization", uidHash);
        }
        try {
            AbxLog.d(actionHistoryAPIModel.getJson().toString(4), true);
            AbxLog.d(actionHistoryAPIModel.getId(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBuilder builder = new RequestBuilder(preferences, appContext);
        builder.header = headers;
        builder = builder.delete(actionHistoryAPIModel);
        Result<ApiClient.ResponseBody> responseResult = new ApiClient().send(builder);

        responseResult.onSuccess(given -> {
            AbxLog.d("deleteActionHistory connect success!!", true);
            response.handle(Success.empty());
        }).onFailure(error -> {
            AbxLog.w("deleteActionHistory connect failed!!", true);
            response.handle(ActionHistoryError.DELETE_REMOTE_DB_FAIL_ERROR.getError());
        });
    }

    /**
     * Requests the user's histories for the id type and event types, passing zero for the
     * remaining numeric arguments. It stores and returns them through handleActionHistoryResponse,
     * or reports SYNC_SERVER_ERROR. Because send is synchronous, the completion has already fired
     * when the cleanup below runs. The cleanup reads the last server timestamp and deletes push
     * rows older than it, whatever the fetch result.
     */
    private void fetchActionHistoriesFromServer(ActionHistoryIdType idType, List<String> eventTypes, String uidHash, final Completion<Result<List<ActionHistory>>> response) {
        HashMap<String, String> headers = new HashMap<>();
        final ActionHistoryFetchRequest rawJson = new UserListProvider(
                preferences, appContext, deviceInfoCollector, component, idType, eventTypes, 0, 0, 0L).build();

        try {
            AbxLog.d(rawJson.getJson().toString(4), true);
            AbxLog.d(Endpoints.actionHistoryListUrl, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(uidHash != null) {
            headers.put("Authorization", uidHash);
        }
        RequestBuilder builder = new RequestBuilder(preferences, appContext);
        builder.header = headers;
        builder = builder.withBody(rawJson);

        // Send the API request
        new ApiClient().send(builder)
                .onSuccess(given -> handleActionHistoryResponse(response, given))
                .onFailure(error -> response.handle(ActionHistoryError.SYNC_SERVER_ERROR.getError()));

        Result<Long> resultError;
        try {
            // The timestamp is read after the fetched histories have been inserted, so it can
            // reflect them.
            Long timestamp = actionHistoryManager.dbHelper.getLastServerTimeStamp();
            resultError = Success.of(timestamp);
        } catch (Exception e) {
            resultError = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
        resultError.onSuccess((Completion<Long>) timestamp -> deleteOutdatedPushData(timestamp)
        ).onFailure(error -> AbxLog.d("getLastServerTimeStamp failed!", true));
    }

    /**
     * Stores the fetched histories and converts them for the caller. A null body is an error, but
     * an unparsable body or a body without "histories" becomes an empty list reported as success.
     * For example, a body holding two history objects inserts two rows and returns two items.
     * optJSONObject yields null for a non-object entry, and that null is passed on to
     * fromJSONObject.
     */
    private void handleActionHistoryResponse(
            final Completion<Result<List<ActionHistory>>> response,
            ApiClient.ResponseBody actionResponseModel) {
        if(actionResponseModel == null) {
            response.handle(ActionHistoryError.NULL_RESPONSE_ERROR.getError());
            return;
        }
        JSONArray arrayActionHistory;

        try {
            JSONObject responseJson = new JSONObject(actionResponseModel.body);
            arrayActionHistory = responseJson.optJSONArray("histories");
        } catch(JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            arrayActionHistory = new JSONArray();
        }
        // A body without "histories" is read as an empty list too.
        if (arrayActionHistory == null) {
            arrayActionHistory = new JSONArray();
        }

        AbxLog.d(arrayActionHistory.toString(), true);
        // Insertion happens before conversion, so the stored rows do not depend on fromJSONObject
        // succeeding.
        actionHistoryManager.insertActionHistories(arrayActionHistory);

        List<ActionHistory> historyItems = new ArrayList<>();
        for(int i = 0; i < arrayActionHistory.length(); i++) {
            JSONObject itemJson = arrayActionHistory.optJSONObject(i);
            historyItems.add(ActionHistory.fromJSONObject(itemJson, true));
        }

        response.handle(Success.of(historyItems));
    }

    /**
     * Turns a raw push payload into a PUSH_ANDROID action history row. The alert text is taken
     * from "custom_alert" under the full language string, then under its first two characters.
     * Failing both, it falls back to the top-level "alert" object, or to an empty one. For a
     * language string such as "en-US", it tries "en-US" and then "en". A missing "custom_alert" or
     * a language shorter than two characters throws, and the exception is only printed, so nothing
     * is stored.
     */
    private void saveParsedPushNotification(String contents) {
        ActionHistoryStore dbManager = actionHistoryManager;
        try {
            JSONObject payload = new JSONObject(contents);
            JSONObject pushObject = payload.getJSONObject("custom_alert");
            final String language = CommonUtils.getLanguage(dbManager.context);

            final JSONObject alert;
            if(pushObject.has(language)) {
                alert = pushObject.getJSONObject(language);
            } else if(pushObject.has(language.substring(0, 2))) {
                alert = pushObject.getJSONObject(language.substring(0, 2));
            } else if(! payload.has("alert")) {
                alert = new JSONObject();
            } else {
                alert = payload.getJSONObject("alert");
            }

            final String title = alert.optString("title");
            final String message = alert.optString("body");
            final String img = alert.optString("img");
            final String largeIcon = alert.optString("large_icon");
            final String bigTextTitle = alert.optString("big_text_title");
            final String bigTextBody = alert.optString("big_text_body");
            final String summaryText = alert.optString("summary_text");
            final String campaignId = payload.optString("abx:gf:campaign_id");
            final String stepId = payload.optString("abx:gf:step_id");
            final String cycleTime = payload.optString("abx:gf:cycle_time");
            final long notificationId = payload.optLong("notification_id");
            // optLong returns 0 when "notification_id" is absent, so such pushes all get the id
            // "PUSH_ANDROID::0". HistoryId is declared UNIQUE in the schema used by finishRestart.
            final String id = "PUSH_ANDROID::"+notificationId;
            final int campaignRevisionNO = payload.optInt("abx:gf:campaign_revision_no");
            final JSONObject jsonObject = payload.optJSONObject("deep_link_json");
            final String deepLinkUrl = payload.optString("deep_link_url");
            // The row is stamped with the local clock at insert time, not with any time taken from
            // the payload.
            final long timestamp = System.currentTimeMillis();

            ActionContent content = new ActionContent(
                    notificationId, title, null, message, bigTextTitle, bigTextBody,
                    summaryText, largeIcon, img, jsonObject, deepLinkUrl, false,
                    null, new ArrayList<>());

            dbManager.dbHelper.insertActionHistory(
                    id, "PUSH_ANDROID",
                    content.getJson().toString(), timestamp, campaignId, campaignRevisionNO,
                    stepId, cycleTime, "" ,false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the paged query on the executor thread. Any exception becomes SQLITE_QUERY_ERROR, and
     * the original exception is not passed on to the caller.
     */
    private void queryActionHistoriesPaged(final Completion<Result<List<ActionHistory>>> response, int skip, int limit, List<String> eventTypes) {
        ActionHistoryStore dbManager = actionHistoryManager;
        Result<List<ActionHistory>> resultError;
        try {
            final List<ActionHistory> list = dbManager.dbHelper.queryActionHistoryPage(skip, limit, eventTypes);
            resultError = Success.of(list);
        } catch (Exception e) {
            resultError = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
        response.handle(resultError);
    }

    /**
     * Same pattern as the paged query, but it returns every row matching the event types.
     */
    private void queryActionHistoriesByTypes(final Completion<Result<List<ActionHistory>>> response, List<String> eventTypes) {
        ActionHistoryStore dbManager = actionHistoryManager;
        Result<List<ActionHistory>> resultModel;
        try {
            final List<ActionHistory> list = dbManager.dbHelper.queryActionHistoryByTypes(eventTypes);
            resultModel = Success.of(list);
        } catch (Exception e) {
            resultModel = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
        response.handle(resultModel);
    }

    /**
     * Removes push rows older than the last server timestamp. Exceptions are caught, so a cleanup
     * failure never affects the fetch result already delivered to the caller.
     */
    private void deleteOutdatedPushData(Long lastServerTimestamp) {
        AbxLog.d("getLastServerTimeStamp : " + lastServerTimestamp, true);
        ActionHistoryStore dbManager = actionHistoryManager;
        Result<Empty> resultError;
        try {
            dbManager.dbHelper.deleteOutdatedPushData(lastServerTimestamp);
            resultError = Success.empty();
        } catch (Exception e) {
            resultError = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
    }
}
