/*
 * Connects the SDK's public session API to the in-app API and to the session, deeplink and
 * daily-first-open generators supplied by Services. The constructor registers this object as an
 * observer on those generators, so each EventRecord they publish reaches update and is queued with
 * api.addEvent. onActivityStarted runs handleOpen, which picks the session-start event
 * (first_open, basic_open after a V1-to-V2 migration, deeplink_open, push_open or basic_open), and
 * then starts the daily-open timer. pause ends the session and saves queued events and registry
 * data, and most other methods pass their arguments straight to api.
 */
package session;

import app.tracking.Attempt;
import app.tracking.EventPackageQueue;
import app.tracking.InstallReferrerInfo;
import app.tracking.InstallReferrerListener;
import app.tracking.UserPropertyUpdater;
import app.tracking.ObserverList;
import app.tracking.SdkState;
import app.tracking.StoreDbHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import api.InAppApi;

import callback.VoidCallOne;
import callback.VoidCallThree;

import data.DataItem;
import data.DataKey;

import app.deeplink.DeeplinkUtils;

import app.config.AppStateHolder;

import event.EventBatch;
import event.EventRecord;

import events.DailyFirstOpenGenerator;
import events.DailyOpenTask;
import events.DeferredDeeplinkCallback;
import events.DeferredDeeplinkParams;
import events.DeeplinkHandler;
import events.SessionEventGenerator;

import net.ApiClient;
import net.RequestBuilder;

import app.sdk.session.SelvedexSdkApi;
import app.selvedex.repository.DataRegistry;

import com.android.installreferrer.api.InstallReferrerClient;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.component.Services;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.ActionQueueBuilder;
import io.selvedex.sdk.domain.model.DeviceIdRequest;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.UserSessionState;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.SessionData;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays two roles: it is the SDK API implementation, and its update method is the observer
 * callback that the generators call with the events they produce.
 */
public class SelvedexSdkApiImpl implements SelvedexSdkApi, IObserver {

    /**
     * The in-app API that nearly every method delegates to. It is set once in the constructor.
     */
    public InAppApi api;
    /**
     * Supplies the generators, context and data registry. Its getters can throw
     * Services.NotInitializedException, so most calls are made through Attempt.of(...).ifPresent,
     * while handleDeeplink and handleIntent catch the exception themselves.
     */
    public Services components;

    public SelvedexSdkApiImpl(Services components, InAppApi api) {
        this.components = components;
        this.api = api;
        // The session, deeplink and daily-first-open generators all add this object to their
        // observers. Their events therefore arrive in update and are passed to api.addEvent.
        Attempt.of(components::getSessionEventGenerator).ifPresent(this::addSessionEventObserver);
        Attempt.of(components::getDeeplinkHandler).ifPresent(this::addDeeplinkObserver);
        Attempt.of(components::getDailyFirstOpenGenerator).ifPresent(this::addDailyFirstOpenObserver);
        // VoidCallOne runs here only when the context reports a network connection. VoidCallThree
        // on the next statement runs every time.
        Attempt.of(components::getContext).ifPresent(context -> {
            if (DeeplinkUtils.isNetworkConnected(context)) {
                new VoidCallOne(api).invoke();
            }
        });
        new VoidCallThree(api).invoke();
    }

    /**
     * Creates at most one Timer per generator, because expiryTimer is checked before it is set.
     * Calling this on every onActivityStarted therefore keeps a single timer. DailyOpenTask first
     * runs 60000 ms after scheduling and then every 60000 ms.
     */
    public static void startTimer(DailyFirstOpenGenerator generator) {
        if (generator.expiryTimer == null) {
            Timer t = new Timer();
            generator.expiryTimer = t;
            DailyOpenTask task = new DailyOpenTask(generator);
            t.schedule(task, 60000, 60000);
        }
    }

    /**
     * Has three outcomes. A pending end timer is cancelled and no event fires. If no session is
     * active, one open event starts a session. If a session is active and no end timer is pending,
     * nothing happens.
     */
    public static void handleOpen(Activity activity, SessionEventGenerator generator) {

        if (generator.endTimer != null) { // a pending end timer is cancelled and no open event is fired
            generator.endTimer.cancel();
            generator.endTimer = null;
        } else if (!AppStateHolder.Holder.INSTANCE.sessionActive.get()) {
            if (!CommonUtils.isNullOrEmpty(generator.sessionId)) { // fire away end_session if active session is available
                if (generator.sessionId != generator.endSessionId) {
                    // The end_session duration runs from creation to end. For example, createdTime
                    // 1000 and endTime 61000 give 60000, which is passed as the last EventRecord
                    // argument.
                    long duration = generator.endTime - generator.createdTime;
                    generator.finishSession(new EventRecord("abx", "end_session", null, 0, duration));
                }
            }
            // No stored last first-open id means V2 storage has never recorded a first open. The
            // branch then either migrates V1 data, which counts as an existing install, or treats
            // the launch as a fresh install's first_open.
            if (generator.params.storage.getString(DataKey.STRING_LAST_FIRSTOPEN_ID, null) == null) {
                // V1 to V2 migration, only possible while a V1 database exists
                boolean migrated;
                UserPropertyUpdater migrator = generator.userPropertyUpdater;
                // Without the V1 tables, migrated stays false and the code takes the first_open
                // path below.
                if (!migrator.legacyStore.hasRequiredTables()) {
                    migrated = false;
                } else {
                    // The user-level values are copied only once, guarded by BOOLEAN_IS_MIGRATED.
                    // The event migration after this block runs whenever the V1 tables exist.
                    if (!migrator.registry.getBooleanOr(DataKey.BOOLEAN_IS_MIGRATED, false)) {
                        AbxLog.d("Migration V1 to V2 is available. Start migrating!", true);
                        String legacyUuid = migrator.legacyStore.getValue("uuid");
                        String legacyFirstOpenId = migrator.legacyStore.getValue("last_firstopen_id");
                        String legacyDeeplinkId = migrator.legacyStore.getValue("last_deeplink_id");
                        String legacyOpenId = migrator.legacyStore.getValue("last_open_id");
                        String legacyDailyFirstOpenPrevDate = migrator.legacyStore.getValue("daily_first_open_prev_date");
                        String legacyRegistrationId = migrator.legacyStore.getValue("registration_id");
                        // Boolean.parseBoolean gives false for null or for any text other than
                        // "true" in any letter case, so a missing V1 flag migrates as false.
                        boolean legacyPushEnable = Boolean.parseBoolean(migrator.legacyStore.getValue("push_enable"));
                        boolean legacyPushEnableOs = Boolean.parseBoolean(migrator.legacyStore.getValue("push_enable_os"));
                        String legacyUserProfile = migrator.legacyStore.getValue("abx:userProfile");
                        migrator.registry.getString(DataKey.STRING_UUID, null);
                        // These V2 values are read first so that each V1 value below is written
                        // only where V2 has nothing, which lets existing V2 data win. The uuid at
                        // the next update is the exception: it is always overwritten with the V1
                        // value.
                        String firstOpenId = migrator.registry.getString(DataKey.STRING_LAST_FIRSTOPEN_ID, null);
                        String deeplinkId = migrator.registry.getString(DataKey.STRING_LAST_DEEPLINK_ID, null);
                        String openId = migrator.registry.getString(DataKey.STRING_LAST_OPEN_ID, null);
                        String dailyFirstOpenPrevDate = migrator.registry.getString(DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, null);
                        String registrationId = migrator.registry.getString(DataKey.STRING_REGISTRATION_ID, null);
                        // getBooleanOrNull returns a nullable Boolean, so "never set" can be told apart
                        // from false.
                        Boolean pushEnable = migrator.registry.getBooleanOrNull(DataKey.BOOLEAN_IS_PUSH_ENABLE);
                        Boolean pushEnableOs = migrator.registry.getBooleanOrNull(DataKey.BOOLEAN_IS_PUSH_ENABLE_OS);
                        migrator.registry.update(new DataItem(DataKey.STRING_UUID, legacyUuid, 5, UserPropertyUpdater.class.getName(), true));
                        AbxLog.d("Migrated uuid = " + legacyUuid, true);
                        if (firstOpenId == null) {
                            migrator.registry.update(new DataItem(DataKey.STRING_LAST_FIRSTOPEN_ID, legacyFirstOpenId, 5, UserPropertyUpdater.class.getName(), true));
                            AbxLog.d("Migrated last_firstopen_id = " + legacyFirstOpenId, true);
                        }
                        if (deeplinkId == null) {
                            migrator.registry.update(new DataItem(DataKey.STRING_LAST_DEEPLINK_ID, legacyDeeplinkId, 5, UserPropertyUpdater.class.getName(), true));
                            AbxLog.d("Migrated last_deeplink_id = " + legacyDeeplinkId, true);
                        }
                        if (openId == null) {
                            migrator.registry.update(new DataItem(DataKey.STRING_LAST_OPEN_ID, legacyOpenId, 5, UserPropertyUpdater.class.getName(), true));
                            AbxLog.d("Migrated last_open_id = " + legacyOpenId, true);
                        }
                        if (dailyFirstOpenPrevDate == null) {
                            migrator.registry.update(new DataItem(DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, legacyDailyFirstOpenPrevDate, 5, UserPropertyUpdater.class.getName(), true));
                            AbxLog.d("Migrated daily_first_open_prev_date = " + legacyDailyFirstOpenPrevDate, true);
                        }
                        if (registrationId == null) {
                            migrator.registry.update(new DataItem(DataKey.STRING_REGISTRATION_ID, legacyRegistrationId, 5, UserPropertyUpdater.class.getName(), true));
                            AbxLog.d("Migrated registration_id = " + legacyRegistrationId, true);
                        }
                        if (pushEnable == null) {
                            migrator.registry.update(new DataItem(DataKey.BOOLEAN_IS_PUSH_ENABLE, Boolean.valueOf(legacyPushEnable), 5, UserPropertyUpdater.class.getName(), true));
                            AbxLog.d("Migrated is_push_enable = " + legacyPushEnable, true);
                        }
                        if (pushEnableOs == null) {
                            migrator.registry.update(new DataItem(DataKey.BOOLEAN_IS_PUSH_ENABLE_OS, Boolean.valueOf(legacyPushEnableOs), 5, UserPropertyUpdater.class.getName(), true));
                            AbxLog.d("Migrated is_push_enable_os = " + legacyPushEnableOs, true);
                        }
                        // The V1 user profile is handled only when it is a non-empty string. A
                        // null or empty profile leaves the V2 user properties untouched.
                        if (legacyUserProfile != null && !legacyUserProfile.equals("")) {
                            try {
                                SessionData current = migrator.userPropertyStore.getState();
                                JSONObject object = new JSONObject(legacyUserProfile);
                                // If V2 has no user properties yet, the whole V1 profile is saved
                                // and the V1 user_snapshot_id is copied. Otherwise the profile is
                                // merged only under the user_id rule below.
                                if (current.properties.isEmpty()) {
                                    migrator.saveUserProperties(object);
                                    String snapshotId = migrator.legacyStore.getValue("user_snapshot_id");
                                    migrator.registry.update(new DataItem(DataKey.STRING_USER_SNAPSHOT_ID, snapshotId, 5, UserPropertyUpdater.class.getName(), true));
                                } else {
                                    // legacy properties are merged only for the same user
                                    String currentUserId = null;
                                    String legacyUserId = null;
                                    if (current.properties.containsKey("user_id")) {
                                        currentUserId = (String) current.properties.get("user_id");
                                    }
                                    if (currentUserId != null) {
                                        // The stored V2 user_id carries a "string:" prefix, which
                                        // is removed before comparing. For example, "string:u42"
                                        // becomes "u42", which matches a V1 user_id of "u42" and
                                        // triggers the merge.
                                        currentUserId = currentUserId.replace("string:", "");
                                    }
                                    if (object.has("user_id")) {
                                        legacyUserId = object.getString("user_id");
                                    }
                                    if (currentUserId != null && currentUserId.equals(legacyUserId)) {
                                        migrator.mergeUserProperties(object);
                                    }
                                }
                            } catch (JSONException e) {
                                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                            }
                            SessionData migratedProperties = migrator.userPropertyStore.getState();
                            try {
                                AbxLog.d("UserProperties after migration = " + migratedProperties.getJson().toString(4), true);
                            } catch (JSONException e) {
                                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                            }
                        }
                        // The flag is written after every copy above, so a later handleOpen skips
                        // the user-level copy even while the V1 tables still exist.
                        migrator.registry.update(new DataItem(DataKey.BOOLEAN_IS_MIGRATED, Boolean.TRUE, 5, UserPropertyUpdater.class.getName(), true));
                    }
                    AbxLog.d("V1 event migration is available. Start migrating!", true);
                    StoreDbHelper legacyStore = migrator.legacyStore;
                    ConcurrentLinkedQueue legacyEvents = new ConcurrentLinkedQueue<>();
                    EventBatch legacyBatch;
                    SQLiteDatabase legacyDb = legacyStore.database;
                    // With no V1 database handle, an empty batch is built. It is still placed at
                    // the front of the merged queue below.
                    if (legacyDb == null) {
                        legacyBatch = new EventBatch(legacyEvents);
                    } else {
                        // Rows are read in ascending id order so V1 events keep their original
                        // order, and rows with null or empty data are skipped. The try wraps the
                        // whole loop, so a JSON error ends reading at that row, but events already
                        // offered stay in the batch.
                        try (Cursor cursor = legacyDb.query("events", new String[]{"id", "data"}, null, null,
                                null, null, "id ASC", null)) {
                            while (cursor.moveToNext()) {
                                String data = cursor.getString(1);
                                if (CommonUtils.isNullOrEmpty(data)) {
                                    continue;
                                }
                                legacyEvents.offer(UserSessionState.fromJson(legacyStore.sanitizeParams(new JSONObject(data))));
                            }
                        } catch (JSONException e) {
                            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                        } catch (StackOverflowError | RuntimeException e) {
                            AbxLog.w(String.format("getValue from %s failed: %s", "events", e.getMessage()), true);
                        }
                        legacyBatch = new EventBatch(legacyEvents);
                    }
                    // the V1 events go in front of the queued V2 events
                    EventPackageQueue eventQueue = migrator.eventQueue;
                    try {
                        ConcurrentLinkedQueue<EventBatch> merged = new ConcurrentLinkedQueue<>();
                        // The current V2 packages are copied into a separate queue and drained
                        // after the V1 batch. The merged queue holds the V1 batch followed by each
                        // V2 batch in order, and splitIntoBatches then rebuilds
                        // eventQueue.packages from it.
                        ConcurrentLinkedQueue<EventBatch> pending = new ConcurrentLinkedQueue<>(eventQueue.packages);
                        merged.offer(legacyBatch);
                        while (!pending.isEmpty()) {
                            merged.offer(pending.poll());
                        }
                        // If anything here throws, eventQueue.packages is left as it was, but it is
                        // still saved below.
                        eventQueue.packages = eventQueue.splitIntoBatches(merged);
                        AbxLog.d("Merging v1 events and v2 events is finished. EventQueue Size : " + eventQueue.packages.size(), true);
                    } catch (Exception e) {
                        AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                    }
                    // The queue is saved and the registry collected whether or not the merge
                    // succeeded.
                    migrator.eventQueue.persistPackages();
                    migrator.registry.collect();
                    legacyStore = migrator.legacyStore;
                    legacyDb = legacyStore.database;
                    if (legacyDb != null) {
                        // Both V1 tables are dropped. The hasRequiredTables() check afterwards only logs
                        // whether the legacy store is gone.
                        legacyDb.execSQL("DROP TABLE IF EXISTS string_store");
                        legacyStore.database.execSQL("DROP TABLE IF EXISTS events");
                        if (!legacyStore.hasRequiredTables()) {
                            AbxLog.d("V1 Database is deleted!", true);
                        } else {
                            AbxLog.e("V1 Database is not deleted!", true);
                        }
                    }
                    // This is set after the drop is attempted, even when the log above reports
                    // that the V1 tables are still present.
                    migrated = true;
                }
                if (migrated) {
                    // A migrated install starts a basic_open session, not first_open, because it
                    // already existed under V1.
                    generator.startSession("basic_open", null);
                } else {
                    // first open
                    DeferredDeeplinkParams params = generator.params;
                    // This is the first-open path: install-referrer data is collected, the
                    // first_open session is started, and then a deferred deeplink is requested.
                    InstallReferrerInfo collector = new InstallReferrerInfo(params.context);
                    try {
                        InstallReferrerClient client = InstallReferrerClient.newBuilder(params.context).build();
                        // The latch starts at 1, and await blocks this thread until it reaches
                        // zero. The latch is passed only to InstallReferrerListener. Any exception
                        // here is logged, and the collector fields keep whatever values they held.
                        CountDownLatch latch = new CountDownLatch(1);
                        client.startConnection(new InstallReferrerListener(collector, client, latch));
                        latch.await();
                    } catch (Exception e) {
                        AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                    }
                    Map<String, Object> m = new HashMap<>();
                    // The referrer timestamps, install completion time, referrer string,
                    // first-open time and click ad key are all sent as first_open parameters.
                    m.put("abx:market_install_btn_clicked", collector.referrerClickTimestampSeconds);
                    m.put("abx:app_install_start", collector.installBeginTimestampSeconds);
                    try {
                        PackageInfo p = params.context.getPackageManager().getPackageInfo(params.context.getPackageName(), 0);
                        long installCompleted = p.firstInstallTime;
                        // firstInstallTime is in milliseconds, and dividing by 1000 and casting to
                        // int gives seconds. For example, 5500 ms becomes 5.
                        m.put("abx:app_install_completed", (int) (installCompleted / 1000));
                    } catch (PackageManager.NameNotFoundException ignored) {
                        // If the package manager cannot find this app's own package, the install
                        // completion time is reported as 0.
                        m.put("abx:app_install_completed", 0);
                    }
                    m.put("abx:referrer", collector.referrer);
                    // The first-open time uses the same unit as the install time, whole seconds
                    // since the epoch.
                    m.put("abx:app_first_open", (int) (System.currentTimeMillis() / 1000));
                    m.put("abx:click_adkey", collector.tid);
                    AbxLog.d("FirstOpen start", true);
                    generator.startSession("first_open", m);
                    AbxLog.d("FirstOpen finished successfully", true);

                    // deferred deeplink
                    String advertisingId = params.storage.getString(DataKey.STRING_ADID, null);
                    AbxLog.d("getDeferredDeeplink start ::: ", true);
                    if (advertisingId != null) {
                        DeferredDeeplinkCallback deferredDeeplinkCallback = new DeferredDeeplinkCallback(params);
                        ApiClient client = new ApiClient(deferredDeeplinkCallback);
                        String deviceId = params.storage.getString(DataKey.STRING_ADID, null);
                        String appKey = params.storage.getString(DataKey.STRING_APPKEY, null);
                        DeviceIdRequest request = new DeviceIdRequest("and", deviceId, appKey);
                        client.sendWithRetry(new RequestBuilder(params.storage, params.context).withBody(request));

                    } else {
                        AbxLog.w("AdvertisingId null, so cannot get DeferredDeeplink data", true);
                    }

                    // The abx parameters are removed from the activity's intent after the
                    // first_open event, as they are after a deeplink_open event further down.
                    DeeplinkUtils.stripAbxParamsFromIntent(activity, generator.storage);
                }
            } else if (DeeplinkUtils.hasAbxDeeplink(activity, generator.storage)) {
                Uri uri = DeeplinkUtils.getDeeplinkUri(activity);
                // If the deeplink uri cannot be read, the session still starts, as a basic_open.
                if (uri == null) {
                    AbxLog.d("deeplink uri is null", true);
                    generator.startSession("basic_open", null);
                } else {
                    String urlString = uri.toString();
                    Map deeplinkParams = DeeplinkUtils.extractDeeplinkParams(urlString);
                    // A deeplink rejected by the filter starts a basic_open. In that case
                    // observers are not notified and the intent keeps its parameters.
                    if (generator.filter.isRejectedDeeplink(deeplinkParams)) {
                        generator.startSession("basic_open", null);
                    } else {
                        generator.startSession("deeplink_open", deeplinkParams);
                        // The observers in the shared ObserverList receive the full deeplink URL
                        // string, not the extracted parameters.
                        ObserverList.Holder.INSTANCE.notifyObservers(urlString);
                        DeeplinkUtils.stripAbxParamsFromIntent(activity, generator.storage);
                    }
                }
            } else {
                SdkState state = SdkState.Holder.INSTANCE;
                // A pending push open sends the properties stored in SdkState as the event
                // parameters. The flag is cleared after startSession, so each pending push
                // produces a single push_open.
                if (state.pushOpenPending.get()) {
                    generator.startSession("push_open", state.properties);
                    state.pushOpenPending.getAndSet(false);
                } else {
                    generator.startSession("basic_open", null);
                }
            }
        }
    }

    /**
     * Called only from the constructor, through Attempt. The same applies to the other two
     * add...Observer methods.
     */
    private void addDailyFirstOpenObserver(DailyFirstOpenGenerator generator) {
        generator.observers.add(this);
    }

    private void addDeeplinkObserver(DeeplinkHandler handler) {
        handler.observers.add(this);
    }

    /**
     * Does nothing when the data registry cannot be obtained from components.
     */
    @Override
    public void setDataItem(DataItem obj) {
        // Registry items are forwarded to the data registry.
        Attempt.of(components::getDataRegistry).ifPresent(registry -> registry.update(obj));
    }

    private void addSessionEventObserver(SessionEventGenerator generator) {
        generator.observers.add(this);
    }

    /**
     * Always refuses the call. A warning is logged, and an Error result is returned with the same
     * formatted message, built from the state "Active" and the command "initialize".
     */
    @Override
    public Result<String> initialize(Context context, String appKey, String secretKey) {
        AbxLog.w(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "Active", "initialize"), true);
        return io.selvedex.sdk.domain.model.Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "Active", "initialize"));
    }

    @Override
    public void logSameEventWithPaging(String eventName, List<JSONObject> properties) {
        api.addSameEventWithPaging(eventName, properties);
    }

    /**
     * The user_property_changed event is queued only when saveUserProperties returns true, and
     * both of its numeric fields are 0.
     */
    @Override
    public void saveUserProperty(ActionQueueBuilder builder) {
        boolean isValid = api.saveUserProperties(builder);
        if (isValid) {
            EventRecord eventRecord = new EventRecord("abx", "user_property_changed", null, 0L, 0L);
            api.addEvent(eventRecord);
        }
    }

    @Override
    public void trackEventRecord(EventRecord eventRecord) {
        api.addEvent(eventRecord);
    }

    /**
     * Upload is left to api.uploadEventsIfReady, and this method adds no checks of its own.
     */
    @Override
    public void flush() {
        api.uploadEventsIfReady();
    }

    /**
     * Saves like saveUserProperty but queues no event, and returns api's Boolean unchanged.
     */
    @Override
    public Boolean saveUserPropertyWithoutEvent(ActionQueueBuilder builder) {
        return api.saveUserProperties(builder);
    }

    /**
     * handleOpen runs before the daily timer starts. Each of the two steps is skipped on its own
     * when its generator cannot be obtained.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        Attempt.of(components::getSessionEventGenerator).ifPresent(generator -> handleOpen(activity, generator));
        Attempt.of(components::getDailyFirstOpenGenerator).ifPresent(SelvedexSdkApiImpl::startTimer);
    }

    /**
     * If either component getter throws Services.NotInitializedException, the exception is logged
     * and the handler is not called.
     */
    @Override
    public void handleDeeplink(Activity activity) {
        try {
            SessionEventGenerator gen = components.getSessionEventGenerator();
            DeeplinkHandler handler = components.getDeeplinkHandler();
            // When an abx deeplink is present and no session is active, the handler is not called.
            boolean canSkip = DeeplinkUtils.hasAbxDeeplink(activity, gen.storage) && !AppStateHolder.Holder.INSTANCE.sessionActive.get();
            if (canSkip) {
                return;
            }
            handler.handleActivity(activity);

        } catch (Services.NotInitializedException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }

    /**
     * Steps run in this order: the session is ended, VoidCallOne runs only when the network is
     * connected, queued events are flushed to the queue, and the data registry is collected.
     */
    @Override
    public void pause() {
        Attempt.of(components::getSessionEventGenerator).ifPresent(SessionEventGenerator::endSession);
        Attempt.of(components::getContext).ifPresent(context -> {
            if (DeeplinkUtils.isNetworkConnected(context)) {
                new VoidCallOne(api).invoke();
            }
        });
        api.flushEventsToQueue();
        Attempt.of(components::getDataRegistry).ifPresent(DataRegistry::collect);
    }

    /**
     * Like handleDeeplink, a Services.NotInitializedException from either getter is logged, and
     * the intent then goes to no handler.
     */
    @Override
    public void handleIntent(Intent intent) {
        try {
            SessionEventGenerator gen = components.getSessionEventGenerator();
            DeeplinkHandler handler = components.getDeeplinkHandler();
            // This uses the same skip rule as handleDeeplink, applied to the incoming intent.
            boolean canSkip = DeeplinkUtils.hasAbxDeeplink(intent, gen.storage) && !AppStateHolder.Holder.INSTANCE.sessionActive.get();
            if (canSkip) {
                return;
            }
            handler.handleIntent(intent);

        } catch (Services.NotInitializedException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }

    /**
     * Logs the call and returns api's Result unchanged. restartSdk below works the same way.
     */
    @Override
    public Result<Empty> deleteUserData(String userId) {
        AbxLog.d("Delete user data api called!", true);
        return api.deleteUserData(userId);
    }

    @Override
    public Result<Empty> restartSdk(String userId) {
        AbxLog.d("Restart SDK api called!", true);
        return api.restartSdk(userId);
    }

    /**
     * A null userId is passed to api unchanged, and the callback receives the fetched history.
     */
    @Override
    public void fetchActionHistoryFromServer(@Nullable String userId, ActionHistoryIdType idType, List<String> eventTypeList, Completion<Result<List<ActionHistory>>> callback) {
        api.fetchActionHistoryFromServer(userId, idType, eventTypeList, callback);
    }


    @Override
    public void insertPushData(String pushData) {
        api.insertPushData(pushData);
    }

    /**
     * skip and limit go to api unchanged, with no range checks here.
     */
    @Override
    public void getActionHistory(int skip, int limit, List<String> eventTypeList, Completion<Result<List<ActionHistory>>> callback) {
        api.getActionHistory(skip, limit, eventTypeList, callback);
    }

    @Override
    public void getAllActionHistory(List<String> eventTypeList, Completion<Result<List<ActionHistory>>> callback) {
        api.getAllActionHistory(eventTypeList, callback);
    }

    /**
     * Deletes one history entry, identified by historyId and timestamp, through api. The callback
     * receives api's Result.
     */
    @Override
    public void deleteActionHistory(@Nullable String userId, String historyId, long timestamp, Completion<Result<Empty>> callback) {
        api.deleteActionHistory(userId, historyId, timestamp, callback);
    }

    /**
     * userId and idType may both be null and are passed through unchanged.
     */
    @Override
    public void deleteAllActionHistory(@Nullable String userId, @Nullable ActionHistoryIdType idType, Completion<Result<Empty>> callback) {
        api.deleteAllActionHistory(userId, idType, callback);
    }

    /**
     * The two local-database clear calls differ in scope: one clears only synced history and
     * reports through the callback, the other clears everything and reports nothing.
     */
    @Override
    public void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> callback) {
        api.clearSyncedActionHistoryInLocalDB(callback);
    }

    @Override
    public void clearAllActionHistoryInLocalDB() {
        api.clearAllActionHistoryInLocalDB();
    }

    /**
     * Delegates to api.fetchInAppMessages, whose name is plural, with the same callback.
     */
    @Override
    public void fetchInAppMessage(Completion<Result<Empty>> callback) {
        api.fetchInAppMessages(callback);
    }

    @Override
    public void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> callback) {
        api.getAllInAppMessages(callback);
    }

    /**
     * campaignId picks the message to open, and the callback receives api's Result.
     */
    @Override
    public void openInAppMessage(String campaignId, Completion<Result<Empty>> callback) {
        api.openInAppMessage(campaignId, callback);
    }

    @Override
    public void deleteAllInAppMessageDBContents() {
        api.deleteAllInAppMessageDBContents();
    }

    /**
     * Observer callback from the three generators. A non-EventRecord argument throws
     * ClassCastException at the cast, while null passes the cast and goes on to api.addEvent.
     */
    @Override
    public void update(Object o) {
        EventRecord eventRecord = (EventRecord) o;
        api.addEvent(eventRecord);
    }

}
