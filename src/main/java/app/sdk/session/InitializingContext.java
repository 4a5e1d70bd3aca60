/*
 * Rejects almost every SDK call while the SDK is still starting up, and carries out initialize,
 * the one call this state exists for. The constructor asks the service locator to create its
 * providers. initialize then stores the context, checks and saves the two keys through
 * validateKeys, loads and requests app config, and stops if the data registry marks the SDK
 * disabled. Finally it makes each event tracker collect and then sync. Other calls throw
 * ApiException, hand an Error result to their completion and then throw, return an Error, or do
 * nothing.
 */
package app.sdk.session;

import app.event.BaseEventTracker;
import app.tracking.Attempt;
import api.InAppApi;
import data.DataItem;
import data.DataKey;
import error.ApiException;
import event.EventRecord;
import callback.VoidCallTwo;
import app.deeplink.DeeplinkUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ServiceLocator;
import io.selvedex.sdk.component.Services;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.domain.model.ActionQueueBuilder;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * The InitializingABXContext is used only for initializing the Selvedex data providers;
 * most other calls are rejected in this state.
 */
public class InitializingContext implements SelvedexSdkApi {

    /**
     * Expected to be a ServiceLocator, since the constructor and initialize cast it to one. Null
     * is allowed and makes initialize return an error.
     */
    public Services services;
    /**
     * Used by initialize to load and request the app configuration, and wrapped in the restorer
     * passed to the disabled check.
     */
    public InAppApi inAppApi;

    /**
     * Providers are created here, before initialize runs, so initialize can later take the
     * registry and trackers from the same locator. A non-null services of another type fails with
     * ClassCastException at the cast.
     */
    public InitializingContext(Services services, InAppApi inAppApi) {
        this.services = services;
        this.inAppApi = inAppApi;

        // The constructor accepts null services, but initialize then returns an error instead of
        // initializing.
        if (services != null) {
            ((ServiceLocator) services).initProviders();
        }
    }

    /**
     * Lifecycle, deeplink, intent, push and data calls throw ApiException in this state rather
     * than being held, so callers must wait for initialization to finish.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        throw new ApiException();
    }

    @Override
    public void pause() {
        throw new ApiException();
    }

    @Override
    public void handleDeeplink(Activity activity) {
        throw new ApiException();
    }

    @Override
    public void handleIntent(final Intent intent) {
        throw new ApiException();
    }

    @Override
    public void setDataItem(DataItem dataItem) {
        throw new ApiException();
    }

    /**
     * Unlike the throwing calls, this returns an Error naming the state and the requested command
     * and throws nothing.
     */
    @Override
    public Result<Empty> deleteUserData(String userId) {
        return Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.",
                "InitializingABXContext", "deleteUserData"));
    }

    @Override
    public Result<Empty> restartSdk(final String userId) {
        return Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.",
                "InitializingABXContext", "restartSDK"));
    }

    /**
     * The completion receives an Error naming the state and command before ApiException is thrown,
     * so the callback runs even though the call then fails.
     */
    @Override
    public void fetchActionHistoryFromServer(@Nullable final String userId, final ActionHistoryIdType idType,
                              final List<String> eventTypeList, final Completion<Result<List<ActionHistory>>> completion) {
        completion.handle(Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.",
                "InitializingABXContext", "fetchActionHistoryFromServer")));
        throw new ApiException();
    }

    @Override
    public void insertPushData(String pushData) {
        throw new ApiException();
    }

    /**
     * Returns Success only when every step passes. Each early return yields an Error whose message
     * identifies the failing step: missing services, bad keys, a disabled SDK or failed providers.
     */
    @Override
    public Result<String> initialize(Context context, String appKey, String secretKey) {
        AbxLog.d("Trying to initialize Selvedex Remastered SDK", true);
        AbxLog.d("SDK Version :: 2.3.0.1", true);

        // Checked before any cast of services, since the constructor accepts null.
        if (this.services == null) {
            return Error.of("InitializngABXContext.initialize is called before startcontroller");
        }

        ((ServiceLocator) services).context = context;

        /**
         * APPKEY 및 SECRETKEY 유효성 검증
         */
        if (!validateKeys(appKey, secretKey)) {
            return Error.of("Error occurred while processing appKey / secretKey.");
        }

        // Runs after validateKeys has written the keys to the registry and before the disabled
        // check.
        inAppApi.loadConfig();


        inAppApi.requestAppConfig();

        // If the registry cannot be obtained, orElse(false) treats the SDK as enabled and
        // initialization goes on. The restorer wraps inAppApi and is handed to isSdkDisabled as a
        // callback.
        boolean isDisabled = Attempt.of(services::getDataRegistry)
                .map(store -> {
                    VoidCallTwo restorer = new VoidCallTwo(inAppApi);
                    return DeeplinkUtils.isSdkDisabled(store, () -> restorer.invoke());
                })
                .orElse(false);

        if (isDisabled) {
            return Error.of("Selvedex Disabled");
        }

        // The result stays false when building the trackers throws NotInitializedException, so that failure is
        // logged and reported as an Error rather than propagated.
        boolean result = false;
        try {
            // Shared by every ProviderInitListener. It starts true, so the outcome is an error
            // only if some listener clears it before it is read after the sync loop.
            final AtomicBoolean isSuccess = new AtomicBoolean(true);

            List<BaseEventTracker> trackers = new ArrayList<>();
            // A NotInitializedException raised while building this list or running the loops lands
            // in the catch below and leaves result false.
            trackers.add(((ServiceLocator) services).getCollectorTask());
            trackers.add(((ServiceLocator) services).getDeviceInfoCollector());

            /* Collect from every tracker first */
            for (BaseEventTracker tracker : trackers) {
                // Every tracker collects before any of them syncs. With these two trackers the
                // order is collect, collect, sync, sync, not interleaved.
                tracker.collect();
            }

            /* sync data */
            for (BaseEventTracker tracker : trackers) {
                // Each listener gets this context, its own tracker and the shared flag.
                tracker.onSyncRequest(new ProviderInitListener(this, tracker, isSuccess));
            }

            result = isSuccess.get();
        } catch (Services.NotInitializedException ignore) {
            AbxLog.e("컴포넌트를 만들지 못했습니다.", true);
        }

        // For example, a listener that set the flag to false, or a caught exception, leads to this
        // Error branch.
        if (!result) {
            return Error.of("Error occurred while initializing data providers");
        } else {
            return Success.of("Result of initializing Selvedex SDK : Success");
        }
    }

    @Override
    public void clearAllActionHistoryInLocalDB() {
        throw new ApiException();
    }

    /**
     * As with the other completion-taking calls, the error result is delivered before the throw.
     */
    @Override
    public void fetchInAppMessage(Completion<Result<Empty>> completion) {
        completion.handle(Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.",
                "InitializingABXContext", "fetchInAppMessage")));
        throw new ApiException();
    }

    @Override
    public void getActionHistory(final int skip, final int limit,
                                       final List<String> eventTypeList,
                                       final Completion<Result<List<ActionHistory>>> completion) {
        completion.handle(Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.",
                "InitializingABXContext", "getActionHistory")));
        throw new ApiException();

    }
    @Override
    public void getAllActionHistory(final List<String> eventTypeList, final Completion<Result<List<ActionHistory>>> completion) {

        completion.handle(Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.",
                "InitializingABXContext", "getAllActionHistory")));
        throw new ApiException();
    }

    @Override
    public void deleteActionHistory(@Nullable String userId, String historyId, long timestamp, Completion<Result<Empty>> completion) {
        completion.handle(Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.",
                "InitializingABXContext", "deleteActionHistory")));
        throw new ApiException();
    }

    @Override
    public void deleteAllActionHistory(@Nullable final String userId, @Nullable final ActionHistoryIdType idType,
                                       final Completion<Result<Empty>> completion) {
        completion.handle(Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.",
                "InitializingABXContext", "deleteAllActionHistory")));
        throw new ApiException();
    }

    @Override
    public void clearSyncedActionHistoryInLocalDB(final Completion<Result<Empty>> completion) {
        completion.handle(Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.",
                "InitializingABXContext", "clearSyncedActionHistoryInLocalDB")));
        throw new ApiException();
    }

    @Override
    public void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> completion) {
        completion.handle(Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.",
                "InitializingABXContext", "getAllInAppMessage")));
        throw new ApiException();
    }

    /**
     * Like the local history clear, this throws instead of touching stored messages.
     */
    @Override
    public void deleteAllInAppMessageDBContents() {
        throw new ApiException();

    }

    /**
     * This and the next three methods are silent no-ops here. Flushing, saving a user property and
     * both event-logging calls neither throw nor record anything, so data passed in now is
     * ignored.
     */
    @Override
    public void flush() {

    }

    @Override
    public void saveUserProperty(ActionQueueBuilder builder) {
    }

    @Override
    public void logSameEventWithPaging(String eventName, List<JSONObject> properties) {
    }


    @Override
    public void trackEventRecord(EventRecord record) {

    }

    @Override
    public void openInAppMessage(String campaignId, final Completion<Result<Empty>> completion) {
        completion.handle(Error.of(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.",
                "InitializingABXContext", "openInAppMessage")));
        throw new ApiException();
    }

    /**
     * Both keys must be non-empty and exactly 22 characters long. The appKey is checked first, so
     * a 21-character appKey with a bad secretKey logs only the appKey error and returns false with
     * nothing stored.
     */
    public final boolean validateKeys(String appKey, String secretKey) {
        if (CommonUtils.isNullOrEmpty(appKey) || appKey.length() != 22) {
            AbxLog.e("AppKey가 길이 22의 문자열이 아닙니다.", true);
            return false;
        } else if (CommonUtils.isNullOrEmpty(secretKey) || secretKey.length() != 22) {
            AbxLog.e("SecretKey가 길이 22의 문자열이 아닙니다.", true);
            return false;
        } else {
            AbxLog.d("Both AppKey and SecretKey are valid", true);

            // On success both keys are written to the registry with the same fixed extra values,
            // and then the registry is collected. True is returned whether or not a registry was
            // available.
            Attempt.of(services::getDataRegistry)
                    .ifPresent(registry -> {
                        registry.update(new DataItem(DataKey.STRING_APPKEY, appKey, 5, "Initializing", false));
                        registry.update(new DataItem(DataKey.STRING_SECRETKEY, secretKey, 5, "Initializing", false));
                        registry.collect();
                    });
            return true;
        }
    }

    @Override
    public Boolean saveUserPropertyWithoutEvent(ActionQueueBuilder builder) {
        // Returns null rather than true or false, so a caller that unboxes the result gets a
        // NullPointerException.
        return null;
    }
}
