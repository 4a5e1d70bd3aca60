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
 * Calls taking a Completion report their outcome through it, while validateKey and validateId
 * return their Result directly.
 */
public interface InAppApi {

    void start();
    void pause();
    void resume();
    void flush();
    void stop();
    void addEvent(final EventRecord event);
    void sendEvents(final String category, List<JSONObject> events );
    void clearData();
    void refresh();
    void fetchConfig();
    void setUserId(String userId);
    void shutdown();

    void onActivityStarted(Activity activity);
    void onActivityPaused(Activity activity );
    void onActivityCreated(Activity activity);

    void deleteUserData(final Completion<Result<Empty>> listener);
    void fetchInAppMessages(final Completion<Result<List<DfnInAppMessage>>> handler);
    void registerPushToken(final String token, final Completion<Result<Empty>> handler);
    void resetSession();

    Result<Empty> validateKey(String key);
    Result<Empty> validateId(String id);

    /**
     * userType may be null; userIdType and types carry no nullability mark.
     */
    void fetchActionHistory(@Nullable String userType,
                            ActionHistoryIdType userIdType,
                            List<String> types,
                            final Completion<Result<List<ActionHistory>>> handler);

    void removeUser(final String userId);

    void fetchActionHistoryPage(final int page,
                                final int size,
                                final List<String> orders,
                                final Completion<Result<List<ActionHistory>>> handler);

    void fetchActionHistoryByIds(final List<String> ids,
                                 final Completion<Result<List<ActionHistory>>> handler);

    /**
     * type may be null; userId and timestamp are required.
     */
    void sendActionHistory(@Nullable String type,
                           String userId,
                           long timestamp,
                           final Completion<Result<Empty>> handler);

    /**
     * Both the user type and the id type may be null.
     */
    void deleteActionHistory(@Nullable String userType,
                             @Nullable ActionHistoryIdType type,
                             final Completion<Result<Empty>> handler);

    void optOutOfTracking(final Completion<Result<Empty>> handler);

    /**
     * The boxed Boolean return type admits null, so unboxing it at a call site can throw.
     */
    Boolean isAllowed(ActionQueueBuilder actionQueueBuilder);

    void dispose();
}
