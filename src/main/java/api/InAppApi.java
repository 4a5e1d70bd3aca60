/*
 * Declares operations for loading configuration, queueing and sending events, and tracking the
 * current Activity for in-app dialogs. It also covers fetching and opening in-app messages,
 * deleting user data and restarting, and reading or deleting action history both on a server and
 * in a local database. Calls that produce nothing carry Empty as their Result type. Any thread,
 * caching or ordering rules belong to each implementation, since the interface fixes none.
 */
package api;

import android.app.Activity;

import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.ActionQueueBuilder;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;

import event.EventRecord;

import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * Calls taking a Completion report their outcome through it, while deleteUserData and restartSdk
 * return their Result directly.
 */
public interface InAppApi {

    void loadConfig();
    void requestAppConfig();
    void requestGdprForgetMe();
    void registerWifiKeepAlive();
    void flushEventsToQueue();
    void addEvent(final EventRecord event);
    /**
     * Pairs a single event name with a list of property objects, rather than taking a built
     * EventRecord like addEvent.
     */
    void addSameEventWithPaging(final String eventName, List<JSONObject> properties );
    void sendAllEvents();
    void uploadEventsIfReady();
    void resetSessionFrequencyCap();
    void triggerInAppMessage(String triggerEvent);
    void shutdown();

    /**
     * clearCurrentActivity also receives an Activity, so an implementation can tell which one is
     * being cleared.
     */
    void setCurrentActivity(Activity activity);
    void clearCurrentActivity(Activity activity );
    void dismissInAppDialog(Activity activity);

    void fetchInAppMessages(final Completion<Result<Empty>> handler);
    void getAllInAppMessages(final Completion<Result<List<DfnInAppMessage>>> handler);
    void openInAppMessage(final String campaignId, final Completion<Result<Empty>> handler);
    void deleteAllInAppMessageDBContents();

    Result<Empty> deleteUserData(String userId);
    Result<Empty> restartSdk(String userId);

    /**
     * uidHash may be null; idType and eventTypes carry no nullability mark.
     */
    void fetchActionHistoryFromServer(@Nullable String uidHash,
                            ActionHistoryIdType idType,
                            List<String> eventTypes,
                            final Completion<Result<List<ActionHistory>>> handler);

    void insertPushData(final String pushData);

    /**
     * Paging bounds are plain ints, and the interface puts no range on skip or limit;
     * getAllActionHistory takes neither.
     */
    void getActionHistory(final int skip,
                                final int limit,
                                final List<String> eventTypes,
                                final Completion<Result<List<ActionHistory>>> handler);

    void getAllActionHistory(final List<String> eventTypes,
                                 final Completion<Result<List<ActionHistory>>> handler);

    /**
     * uidHash may be null; historyId and timestamp are required.
     */
    void deleteActionHistory(@Nullable String uidHash,
                           String historyId,
                           long timestamp,
                           final Completion<Result<Empty>> handler);

    /**
     * Both the uid hash and the id type may be null.
     */
    void deleteAllActionHistory(@Nullable String uidHash,
                             @Nullable ActionHistoryIdType idType,
                             final Completion<Result<Empty>> handler);

    void clearSyncedActionHistoryInLocalDB(final Completion<Result<Empty>> handler);

    /**
     * Returns a boxed Boolean, so a caller unboxing it must allow for an implementation returning
     * null.
     */
    Boolean saveUserProperties(ActionQueueBuilder builder);

    void clearAllActionHistoryInLocalDB();
}
