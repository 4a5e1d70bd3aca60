/*
 * Routes SDK calls through a single controller that wraps each call as a Command task, runs it on
 * an executor and hands it to whichever SelvedexSdkApi is current in abxContext. Calls made before
 * startup are held back: INITIALIZE runs at once, ON_RESUME waits in resumeQueue and everything
 * else waits in commandQueue. Once initialization has been submitted and a resume is available,
 * that resume is released first, then the backlog, and after that commands go straight to the
 * executor. changeContext swaps between initializing, live and disabled implementations, and
 * disableSDK also stops the registered Stoppables. registerObservers ties DataRegistry keys to
 * pause, stop, version and fetch-mode handling.
 */
package io.selvedex.sdk.configuration;

import api.InAppApi;
import app.config.AppStateHolder;
import app.config.SdkVersionComparator;
import data.DataItem;
import data.DataKey;
import app.deeplink.DeeplinkUtils;
import error.ApiException;
import event.EventRecord;
import app.selvedex.repository.DataChangeListener;
import app.selvedex.repository.DataRegistry;
import session.SelvedexSdkApiImpl;
import app.sdk.session.SelvedexSdkApi;
import app.sdk.session.DisabledSelvedexSdk;
import app.sdk.session.InitializingContext;
import app.tracking.Stoppable;
import app.tracking.StoppableRegistry;
import app.tracking.StringListener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.component.ServiceLocator;
import io.selvedex.sdk.component.Services;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.ActionQueueBuilder;
import io.selvedex.sdk.domain.model.DfnInAppMessageFetchMode;
import io.selvedex.sdk.domain.model.SyncRequest;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives EventRecords through IObserver.update and turns them into LOG_EVENT commands; the
 * shared instance comes from Holder.
 */
public class SdkController implements IObserver {

    /**
     * Each constant picks one case in CommandTask.dispatch, and that case reads its arguments from
     * CommandPayload.args by fixed position, so callers must pass them in that order and type.
     */
    public enum Command {
        CHANGE_ABX_CONTEXT,
        INITIALIZE,
        SAVE_USER_PROPERTY,
        SAVE_USER_PROPERTY_WITHOUT_EVENT,
        LOG_EVENT,
        LOG_SAME_EVENT_WITH_PAGING,
        ON_RESUME,
        ON_PAUSE,
        DEEPLINK,
        DEEPLINK_WITH_INTENT,
        GDPR_FORGET_ME,
        PUT_DATA_REGISTRY,
        RUN_IN_BACKGROUND_IN_ORDER,
        RUN_IN_BACKGROUND_WITHOUT_ORDER,
        DELETE_USER_DATA_AND_STOP_SDK,
        RESTART_SDK,
        FETCH_ACTION_HISTORY_FROM_SERVER,
        INSERT_PUSH_DATA,
        GET_ACTION_HISTORY,
        GET_ALL_ACTION_HISTORY,
        DELETE_ACTION_HISTORY,
        DELETE_ALL_ACTION_HISTORY,
        CLEAR_SYNCED_ACTION_HISTORY_IN_LOCAL_DB,
        CLEAR_ALL_ACTION_HISTORY_IN_LOCAL_DB,
        FETCH_IN_APP_MESSAGE,
        GET_ALL_IN_APP_MESSAGE,
        OPEN_IN_APP_MESSAGE,
        DELETE_ALL_IN_APP_MESSAGE_DB_CONTENTS
    }

    /**
     * Becomes true once the held resume has been submitted after INITIALIZE; from then on submit
     * skips both queues and sends every command directly to the executor.
     */
    public boolean queueDrained = false;
    /**
     * Set when INITIALIZE is submitted, not when it succeeds; while it is true, four commands may
     * skip the queues before the backlog drains.
     */
    public boolean initialized = false;
    /**
     * Guards RESTART_SDK so a second restart while one is in flight is dropped; the restart's
     * completion callback clears it.
     */
    public boolean restarting = false;
    /**
     * Guards DELETE_USER_DATA_AND_STOP_SDK the same way; the delete's completion callback clears
     * it.
     */
    public boolean deleting = false;

    /**
     * Holder idiom: the single instance is created when Holder is first accessed, and the
     * JVM's class initialization runs that only once.
     */
    public static class Holder {
        public static final SdkController INSTANCE = new SdkController();
    }

    /**
     * Target of every dispatched command; changeContext replaces it and copies the new value into
     * the ServiceLocator.
     */
    public SelvedexSdkApi abxContext;
    public InAppApi analytics;
    public Services component;
    public DataRegistry configStore;
    /**
     * submit replaces it with a new single-thread executor if it has been shut down, so later
     * submissions are not rejected.
     */
    public ExecutorService executor;
    /**
     * Holds ON_RESUME tasks that arrive before draining; only the earliest one is polled when
     * draining starts.
     */
    public Queue<CommandTask> resumeQueue;
    /**
     * Holds every other early command in arrival order until the held resume has been submitted.
     */
    public Queue<CommandTask> commandQueue;

    public StringListener logger;

    /**
     * Pairs a command with its positional arguments; a call with no varargs gives an empty array,
     * not null.
     */
    public static class CommandPayload {
        public Command command;
        public Object[] args;

        public CommandPayload(Command command, Object ...args) {
            this.command = command;
            this.args = args;
        }
    }

    /**
     * Inner class, so dispatch reads and writes the controller's current abxContext, flags and
     * services when the task runs, not when it is created.
     */
    public class CommandTask implements Runnable {
        public CommandPayload payload;

        public CommandTask(Command command, Object ...data) {
            this.payload = new CommandPayload(command, data);
        }

        @Override
        public void run() {
            try {
                if (this.payload == null) {
                    abxContext.flush();
                    return;
                }

                try {
                    dispatch(payload);
                } catch (ApiException ae) {
                    try {
                        AbxLog.w(payload.command + "\n" + String.format("초기화전에 호출되었습니다. 하지만 초기화 이후 안전하게 처리됩니다. 메시지 : %s", ae.toString()), true);
                    } catch (Exception e) {
                        AbxLog.e(String.format("메시지를 처리하는 도중 에러가 발생했습니다. 해당 메시지는 무시합니다. 메시지 : %s, 에러내용 : %s", payload.command.toString(), e.toString()), true);
                        AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                    }
                }
            } catch (Exception e) {
                AbxLog.e(String.format("메시지를 처리하는 도중 에러가 발생했습니다. 해당 메시지는 무시합니다. 메시지 : %s, 에러내용 : %s", payload.command.toString(), e.toString()), true);
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
        }

        /**
         * Casts args by position for the chosen command and calls the matching abxContext method,
         * then flushes. Cases that return early (GDPR already synced, refused or already-running
         * delete and restart) skip the final flush.
         */
        public final void dispatch(CommandPayload payload) {
            switch(payload.command) {
                case CHANGE_ABX_CONTEXT: {
                    // Assigns the field directly. Unlike changeContext, it skips the same-class
                    // check and does not update the ServiceLocator.
                    abxContext = (SelvedexSdkApi) payload.args[0];
                    break;
                }
                case INITIALIZE: {
                    Object[] data = payload.args;
                    Context context = (Context) data[0];
                    String appKey = (String) data[1];
                    String secretKey = (String) data[2];
                    // On success the context becomes a live SelvedexSdkApiImpl, and on failure the
                    // SDK is disabled with the failure message.
                    abxContext.initialize(context, appKey, secretKey)
                            .onSuccess(success -> {
                                // Swapping in the live implementation here means commands
                                // dispatched after a successful initialization reach the real SDK.
                                changeContext(new SelvedexSdkApiImpl(component, analytics));
                                AbxLog.d(success, true);
                            })
                            .onFailure(e -> {
                                disableSDK(e.getMessage());
                                AbxLog.w(e.getMessage(), true);
                            });
                    break;
                }
                case SAVE_USER_PROPERTY: {
                    ActionQueueBuilder builder = (ActionQueueBuilder) payload.args[0];
                    abxContext.saveUserProperty(builder);
                    break;
                }
                case SAVE_USER_PROPERTY_WITHOUT_EVENT: {
                    ActionQueueBuilder builder = (ActionQueueBuilder) payload.args[0];
                    abxContext.saveUserPropertyWithoutEvent(builder);
                    break;
                }
                case LOG_EVENT: {
                    EventRecord record = (EventRecord) payload.args[0];
                    abxContext.trackEventRecord(record);
                    break;
                }
                case LOG_SAME_EVENT_WITH_PAGING: {
                    Object[] data = payload.args;
                    String eventName = (String) data[0];
                    List properties = (List) data[1];
                    abxContext.logSameEventWithPaging(eventName, properties);
                    break;
                }
                case ON_RESUME: {
                    Activity activity = (Activity) payload.args[0];
                    abxContext.onActivityStarted(activity);
                    break;
                }
                case ON_PAUSE: {
                    abxContext.pause();
                    break;
                }
                case DEEPLINK: {
                    Activity activity = (Activity) payload.args[0];
                    abxContext.handleDeeplink(activity);
                    break;
                }
                case DEEPLINK_WITH_INTENT: {
                    Intent intent = (Intent) payload.args[0];
                    abxContext.handleIntent(intent);
                    break;
                }
                case GDPR_FORGET_ME: {
                    // The no-op callback means only the return value matters. If
                    // handleGdprForgetMe returns true and the state is already synced, the request
                    // is not sent again; otherwise the server request is made and the SDK is
                    // disabled.
                    if (DeeplinkUtils.handleGdprForgetMe(configStore, () -> {})) {
                        AbxLog.i("Set GDPR Sync set:: " + DeeplinkUtils.isGdprForgetMeSynced(configStore), true);
                        if (DeeplinkUtils.isGdprForgetMeSynced(configStore)) {
                            AbxLog.i("Set GDPR is already set the 'true'", true);
                            return;
                        }
                    }

                    analytics.requestGdprForgetMe();
                    disableSDK("GDPR FORGET ME");
                    break;
                }
                case PUT_DATA_REGISTRY: {
                    DataItem data = (DataItem) payload.args[0];
                    abxContext.setDataItem(data);
                    break;
                }
                // Both background cases run the Runnable on the executor thread. They differ only
                // in submit, where RUN_IN_BACKGROUND_WITHOUT_ORDER skips the backlog once
                // initialized is true.
                case RUN_IN_BACKGROUND_IN_ORDER:
                    ((Runnable) payload.args[0]).run();
                    break;
                case RUN_IN_BACKGROUND_WITHOUT_ORDER: {
                    ((Runnable) payload.args[0]).run();
                    break;
                }
                case DELETE_USER_DATA_AND_STOP_SDK: {
                    String userId = (String) payload.args[0];
                    Runnable success = (Runnable) payload.args[1];
                    Runnable failure = (Runnable) payload.args[2];

                    // Refuses when the SDK is paused or handleGdprForgetMe returns true, passing
                    // forgetMe as the callback that helper may run; only the failure callback is
                    // invoked.
                    if (DeeplinkUtils.isSelvedexPaused(configStore)
                            || DeeplinkUtils.handleGdprForgetMe(configStore, () -> forgetMe())) {
                        if (null != failure) failure.run();
                        AbxLog.d("deleteUserDataAndStopSDK is failed due to (gdpr || pause || stop)",
                                false);
                        return;
                    }

                    DeeplinkUtils.logSdkStoppedState(configStore);
                    // If the stored state already records a synced delete, success is reported
                    // without calling the server.
                    if (DeeplinkUtils.getDrState(configStore) == SyncRequest.DELETE_SYNCED) {
                        AbxLog.d("Delete user data already synced!", true);
                        if (null != success) success.run();
                        return;
                    }
                    // A repeat request while a delete is in flight returns silently, and neither
                    // of its callbacks runs.
                    if (deleting) {
                        AbxLog.d("Delete API is already processing!", true);
                        return;
                    }
                    deleting = true;
                    // Success and failure only report back to the caller; the completion callback
                    // clears the guard and then disables the SDK.
                    abxContext.deleteUserData(userId)
                            .onSuccess(er -> {
                                if (null != success) success.run();
                            })
                            .onFailure(e -> {
                                if (null != failure) failure.run();
                            })
                            .onComplete(() -> {
                                deleting = false;
                                disableSDK("SDK STOPPED");
                            });
                    break;
                }
                case RESTART_SDK: {
                    String userId = (String) payload.args[0];
                    Runnable success = (Runnable) payload.args[1];
                    Runnable failure = (Runnable) payload.args[2];

                    // Same refusal rule as the delete path: paused or GDPR-flagged states run only
                    // the failure callback.
                    if (DeeplinkUtils.isSelvedexPaused(configStore)
                            || DeeplinkUtils.handleGdprForgetMe(configStore, () -> forgetMe())) {
                        if (null != failure) failure.run();
                        AbxLog.d("restartSDK is failed due to (gdpr || pause || stop)",
                                false);
                        return;
                    }

                    DeeplinkUtils.logSdkStoppedState(configStore);
                    // An already-synced restart reports success at once and leaves the current
                    // context untouched.
                    if(DeeplinkUtils.getDrState(configStore) == SyncRequest.INIT_RESTART_SYNCED) {
                        AbxLog.d("Restart already synced!", true);
                        if (null != success) success.run();
                        return;
                    }
                    if (restarting) {
                        AbxLog.d("InitRestart API is already processing!", true);
                        return;
                    }
                    restarting = true;
                    // The completion callback clears the guard and, if the SDK is currently
                    // disabled, brings it back up.
                    abxContext.restartSdk(userId)
                            .onSuccess(er -> {
                                if (null != success) success.run();
                            })
                            .onFailure(e -> {
                                if (null != failure) failure.run();
                            })
                            .onComplete(() -> {
                                restarting = false;
                                // Guards against running before the controller's fields are set,
                                // because changeContext and the reinitialization below need
                                // component and configStore.
                                if (abxContext == null
                                        || null == component
                                        || null == configStore) {
                                    AbxLog.d("controller.onRestartCompleted is called before controller.startcontroller", true);
                                    return;
                                }
                                // only a disabled SDK is brought back up again
                                if (abxContext instanceof DisabledSelvedexSdk) {
                                    // Switching to InitializingContext first means the new
                                    // INITIALIZE runs against it, and its success then swaps in
                                    // SelvedexSdkApiImpl.
                                    changeContext(new InitializingContext(component, analytics));
                                    // Stays null if the service locator is not ready; the failure
                                    // is only logged, and INITIALIZE is still submitted with a
                                    // null context.
                                    Context context = null;
                                    try {
                                        context = component.getContext();
                                    } catch (Services.NotInitializedException e) {
                                        AbxLog.d(Arrays.toString(e.getStackTrace()), true);
                                    }

                                    // Reuses the stored app and secret keys. Because initialized
                                    // is already true, this INITIALIZE goes directly to the
                                    // executor once the backlog has drained.
                                    initialize(context
                                            , configStore.getString(DataKey.STRING_APPKEY, null)
                                            , configStore.getString(DataKey.STRING_SECRETKEY, null));

                                    // Clears the session-active flag before replaying a resume
                                    // with a null activity, so the restarted SDK goes through
                                    // ON_RESUME again.
                                    AppStateHolder.Holder.INSTANCE.sessionActive.getAndSet(false);
                                    onResume(null);
                                }
                            });
                    break;
                }
                case FETCH_ACTION_HISTORY_FROM_SERVER: {
                    Object[] data = payload.args;
                    String userId = (String) data[0];
                    ActionHistoryIdType idType = (ActionHistoryIdType) data[1];
                    List<String> eventTypeList = (List<String>) data[2];
                    Completion completion = (Completion) data[3];
                    abxContext.fetchActionHistoryFromServer(userId, idType, eventTypeList, completion);
                    break;
                }
                case INSERT_PUSH_DATA: {
                    String pushData = (String) payload.args[0];
                    abxContext.insertPushData(pushData);
                    break;
                }
                case GET_ACTION_HISTORY: {
                    Object[] data = payload.args;
                    // The casts unbox Integer values; a boxed Long here would throw
                    // ClassCastException, which run logs before dropping the command.
                    int skip = (int) data[0];
                    int limit = (int) data[1];
                    List<String> eventTypeList = (List<String>) data[2];
                    Completion completion = (Completion) data[3];
                    abxContext.getActionHistory(skip, limit, eventTypeList, completion);
                    break;
                }
                case GET_ALL_ACTION_HISTORY: {
                    Object[] data = payload.args;
                    List<String> eventTypeList = (List<String>) data[0];
                    Completion completion = (Completion) data[1];
                    abxContext.getAllActionHistory(eventTypeList, completion);
                    break;
                }
                case DELETE_ACTION_HISTORY: {
                    Object[] data = payload.args;
                    String userId = (String) data[0];
                    String historyId = (String) data[1];
                    // Requires a boxed Long; an Integer timestamp would throw ClassCastException
                    // rather than widen.
                    long timestamp = (long) data[2];
                    Completion completion = (Completion) payload.args[3];
                    abxContext.deleteActionHistory(userId, historyId, timestamp, completion);
                    break;
                }
                case DELETE_ALL_ACTION_HISTORY: {
                    Object[] data = payload.args;
                    String userId = (String) data[0];
                    ActionHistoryIdType idType = (ActionHistoryIdType) data[1];
                    Completion completion = (Completion) data[2];
                    abxContext.deleteAllActionHistory(userId, idType, completion);
                    break;
                }
                case CLEAR_ALL_ACTION_HISTORY_IN_LOCAL_DB: {
                    abxContext.clearAllActionHistoryInLocalDB();
                    break;
                }

                case GET_ALL_IN_APP_MESSAGE: {
                    Completion completion = (Completion) payload.args[0];
                    abxContext.getAllInAppMessage(completion);
                    break;
                }

                case CLEAR_SYNCED_ACTION_HISTORY_IN_LOCAL_DB: {
                    Completion completion = (Completion) payload.args[0];
                    abxContext.clearSyncedActionHistoryInLocalDB(completion);
                    break;
                }

                case FETCH_IN_APP_MESSAGE: {
                    Completion completion = (Completion) payload.args[0];
                    abxContext.fetchInAppMessage(completion);
                    break;
                }

                case OPEN_IN_APP_MESSAGE: {
                    Object[] data = payload.args;
                    String campaignId = (String) data[0];
                    Completion completion = (Completion) data[1];
                    abxContext.openInAppMessage(campaignId, completion);
                    break;
                }

                case DELETE_ALL_IN_APP_MESSAGE_DB_CONTENTS: {
                    abxContext.deleteAllInAppMessageDBContents();
                    break;
                }

                default:
                    // Reached only by a command with no case above; run catches the exception and
                    // logs it.
                    throw new IllegalStateException("Unexpected value: " + payload.command);
            }

            // Flushes after every command that completes its case, so work queued by the context
            // is pushed right away.
            abxContext.flush();
        }
    }

    /**
     * The first write (oldItem null) is ignored. Values are compared after fromInteger maps them,
     * so two raw integers that map to the same mode do not clear the stored messages; a real mode
     * change queues DELETE_ALL_IN_APP_MESSAGE_DB_CONTENTS.
     */
    private void onFetchModeChanged(DataItem oldItem, DataItem item) {
        if(null == oldItem)
            return;

        try {
            DfnInAppMessageFetchMode oldFetchModeValue = DfnInAppMessageFetchMode.fromInteger(oldItem.getInt());
            DfnInAppMessageFetchMode newFetchModeValue = DfnInAppMessageFetchMode.fromInteger(item.getInt());

            if(oldFetchModeValue != newFetchModeValue) {
                submit(Command.DELETE_ALL_IN_APP_MESSAGE_DB_CONTENTS);
            }
        } catch (DataItem.TypeMismatchException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }

    /**
     * Only the value 1 acts: pending events are sent before disabling, so they are not lost when
     * the providers are cleared. Other values do nothing here.
     */
    private void onPauseChanged(DataItem oldItem, DataItem item) {
        try {
            if (item.getLong() == 1L) {
                analytics.sendAllEvents();
                disableSDK("Selvedex Pause");
            }
        } catch (DataItem.TypeMismatchException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }

    /**
     * Notifications are enabled before the listeners are attached, and configStore must already be
     * set or this throws a NullPointerException.
     */
    public final void registerObservers() {
        configStore.notifyEnabled = true;
        configStore.addListener(DataKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, this::onPauseChanged);
        // All-stop disables at once without first sending pending events, unlike the pause
        // listener.
        configStore.addListener(DataKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, (oldItem, item) -> {
            try {
                if (item.getLong() == 1L) {
                    disableSDK("Selvedex All Stop");
                }
            } catch (DataItem.TypeMismatchException e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
        });
        // A change to any of these three last-ID keys triggers configStore.collect through one
        // shared listener.
        List<DataKey> lastIdKeys = Arrays.asList(
                DataKey.STRING_LAST_FIRSTOPEN_ID,
                DataKey.STRING_LAST_DEEPLINK_ID,
                DataKey.STRING_LAST_OPEN_ID
        );
        DataChangeListener lastIdListener = (oldItem, item) -> configStore.collect();
        for (DataKey key : lastIdKeys) {
            configStore.addListener(key, lastIdListener);
        }

        configStore.addListener(DataKey.STRING_SDK_VERSION, (oldItem, newItem) -> {
            try {
                if (null == oldItem) return;

                String oldVersion = oldItem.getString();
                if (SdkVersionComparator.compareSdkVersion(oldVersion, "2.3.0.0") >= 0) return;

                String newVersion = newItem.getString();
                AbxLog.d("SDKVersion changed, oldValue : " + oldVersion + ", newValue : " + newVersion, true);

                // upgrading from an older SDK resets the in-app message expiry and checksum
                configStore.update(new DataItem(DataKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, 0, 5, SdkController.class.getName(), true));
                configStore.update(new DataItem(DataKey.STRING_IN_APP_MESSAGE_CHECKSUM, null, 5, SdkController.class.getName(), true));
            } catch (Exception e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
        });

        configStore.addListener(DataKey.INT_IN_APP_MESSAGE_FETCH_MODE_VALUE, this::onFetchModeChanged);
    }

    /**
     * Refuses before startup and when the new implementation has the same class as the current
     * one. For example, disabling an already disabled SDK keeps the first disable message.
     * component must be a ServiceLocator, or the cast throws.
     */
    public void changeContext(SelvedexSdkApi selvedexSdkApi) {
        if (abxContext == null || component == null) {
            AbxLog.d("controller.changeABXContext is called before controller.startcontroller", true);
            return;
        }
        if (abxContext.getClass() == selvedexSdkApi.getClass()) {
            AbxLog.d("Same ABXContext! : " + abxContext.getClass().getName() + ", Cannot change ABXContext!", true);
            return;
        }
        abxContext = selvedexSdkApi;

        ((ServiceLocator) component).abxContext = selvedexSdkApi;
    }

    /**
     * Synchronized so the flags and both queues change together. Example: LOG_EVENT before init
     * goes to commandQueue; INITIALIZE then runs at once and sets initialized; a later ON_RESUME
     * is queued, immediately polled and submitted, queueDrained becomes true, and the held
     * LOG_EVENT is submitted after it.
     */
    public final synchronized void submit(Command command, Object ...data) {
        if (executor == null || commandQueue == null || resumeQueue == null) {
            AbxLog.d("controller.submit is called before controller.startcontroller", true);
            return;
        }

        // A shut-down executor would reject new tasks, so a fresh single-thread executor is
        // created first.
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        // Once initialized, these four commands bypass the backlog even if no resume has arrived
        // yet.
        if (initialized && command == Command.RUN_IN_BACKGROUND_WITHOUT_ORDER) {
            executor.submit(new CommandTask(command, data));
        } else if (initialized && command == Command.RESTART_SDK) {
            executor.submit(new CommandTask(command, data));
        } else if (initialized && command == Command.DELETE_USER_DATA_AND_STOP_SDK) {
            executor.submit(new CommandTask(command, data));
        } else if (initialized && command == Command.INSERT_PUSH_DATA) {
            executor.submit(new CommandTask(command, data));
        } else if (queueDrained) {
            executor.submit(new CommandTask(command, data));
        } else {
            if (command == Command.INITIALIZE) {
                executor.submit(new CommandTask(command, data));
                initialized = true;
            } else if (command == Command.ON_RESUME) {
                resumeQueue.offer(new CommandTask(command, data));
            } else {
                commandQueue.offer(new CommandTask(command, data));
            }
            
            // Releases only the earliest held resume, ahead of the backlog, so the backlog runs
            // after the resume on the executor.
            if (initialized && !resumeQueue.isEmpty() && !queueDrained) {
                executor.submit(resumeQueue.poll());
                queueDrained = true;
            }

            // Drains in arrival order; new commands cannot interleave because this method is
            // synchronized.
            if (queueDrained) {
                while (!commandQueue.isEmpty()) {
                    executor.submit(commandQueue.poll());
                }
            }
        }
    }

    public void initialize(Context context, String appKey, String appSecret) {
        submit(Command.INITIALIZE,  context, appKey, appSecret);
    }

    public void logEvent(final EventRecord eventRecord) {
        submit(Command.LOG_EVENT, eventRecord);
    }

    /**
     * The foreground flag and the analytics activity are set immediately on the caller's thread,
     * even when the ON_RESUME command itself is still held in resumeQueue.
     */
    public void onResume(Activity activity) {
        AppStateHolder.Holder.INSTANCE.foreground.getAndSet(true);
        submit(Command.ON_RESUME, activity);

        if (analytics != null) {
            analytics.setCurrentActivity(activity);
        }
    }

    public void forgetMe() {
        submit(Command.GDPR_FORGET_ME);
    }

    public void saveDataItem(DataItem data) {
        submit(Command.PUT_DATA_REGISTRY, data);
    }

    /**
     * Fails fast with a NullPointerException if configStore has not been set, rather than
     * returning null.
     */
    public DataRegistry getConfigStore() throws NullPointerException {
        Objects.requireNonNull(configStore);
        return this.configStore;
    }

    @Override
    public void update(Object obj) {
        EventRecord eventRecord = (EventRecord) obj;
        submit(Command.LOG_EVENT, eventRecord);
    }

    /**
     * Joins the two values with a colon: group "g" and event name "n" give the trigger "g:n".
     * Ignored when analytics is null.
     */
    public void triggerInAppMessage(String group, String eventName) {
        if (null != analytics) {
            analytics.triggerInAppMessage(group + ":" + eventName);
        }
    }
    
    /**
     * Swaps in the disabled context first, so later dispatches reach it, then stops every non-null
     * registered Stoppable and clears the ServiceLocator providers. If component or analytics is
     * null, it only logs and returns.
     */
    public void disableSDK(String message) {
        if (component == null || analytics == null) {
            AbxLog.d("controller.disableSDK is called before controller.startcontroller", true);
            return;
        }

        changeContext(new DisabledSelvedexSdk(message, analytics));
        ServiceLocator serviceLocator = (ServiceLocator) component;
        // Null entries in the registry are skipped rather than allowed to throw, so one missing
        // entry does not stop the rest.
        for (Stoppable stoppable : StoppableRegistry.getInstance().stoppables) {
            if (stoppable != null) {
                stoppable.stop();
            }
        }
        serviceLocator.eventBatcherProvider = null;
        serviceLocator.sessionEventGeneratorProvider = null;
        serviceLocator.userPropertyStoreProvider = null;
        serviceLocator.userPropertyUpdaterProvider = null;
        serviceLocator.eventPackageQueueProvider = null;
        serviceLocator.deeplinkDeduplicatorProvider = null;
        serviceLocator.deeplinkHandlerProvider = null;
    }
}
