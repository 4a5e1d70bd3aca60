package app.sdk.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.ActionQueueBuilder;

import data.DataItem;
import event.EventRecord;

import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * Operations of the SDK core, also implemented by the stand-in used while the SDK is disabled.
 */
public interface SelvedexSdkApi {
  /**
   * Synchronous methods return a Result directly. The disabled implementation returns an Error
   * here instead of a setting.
   */
  Result<String> getSettingValue(Context context, String key, String defaultValue);

  void trackEvent(ActionQueueBuilder queueBuilder);

  /**
   * Boxed Boolean, so an implementation may return null. The disabled one does.
   */
  Boolean isValid(ActionQueueBuilder queueBuilder);

  void trackEventRecord(EventRecord eventRecord);

  void trackCustomEvent(String eventRaw, List<JSONObject> tags);

  void flush();

  void onActivityStarted(Activity activity);

  void pause();

  void onActivityStopped(Activity activity);

  void handleIntent(Intent intent);

  void setDataItem(DataItem dataItem);

  /**
   * These two return their Result synchronously, and the disabled implementation still forwards
   * them to the core.
   */
  Result<Empty> deleteUserData(String apiKey);

  Result<Empty> restartSdk(String apiKey);

  /**
   * Methods taking a Completion report success or failure only through it. The disabled
   * implementation always passes an Error.
   */
  void fetchActionHistory(@Nullable String id, ActionHistoryIdType actionHistoryIdType, List<String> ids, Completion<Result<List<ActionHistory>>> completion);

  void setUserId(String userId);

  void fetchActionHistoryPage(int page, int limit, List<String> ids, Completion<Result<List<ActionHistory>>> completion);

  void fetchActionHistoryForIds(List<String> actionIds, Completion<Result<List<ActionHistory>>> completion);

  void logEventWithValue(@Nullable String provider, String eventName, long number, Completion<Result<Empty>> completion);

  void deleteActionHistory(@Nullable String actionId, @Nullable ActionHistoryIdType type, Completion<Result<Empty>> completion);

  void reset(Completion<Result<Empty>> completion);

  void initialize();

  void syncData(Completion<Result<Empty>> completion);

  void fetchInAppMessages(Completion<Result<List<DfnInAppMessage>>> completion);

  void registerPushToken(String token, Completion<Result<Empty>> completion);

  void stop();
}
