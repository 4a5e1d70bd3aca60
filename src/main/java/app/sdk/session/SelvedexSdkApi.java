/*
 * Declares the SDK's operations as one type, so callers work the same way whether they hold the
 * core or DisabledSelvedexSdk. Calls come in three shapes: void methods with no reported outcome,
 * methods returning a Result directly, and methods that report through a Completion.
 */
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
   * here instead of initializing.
   */
  Result<String> initialize(Context context, String appKey, String secretKey);

  void saveUserProperty(ActionQueueBuilder queueBuilder);

  /**
   * The Boolean may be null; DisabledSelvedexSdk returns null.
   */
  Boolean saveUserPropertyWithoutEvent(ActionQueueBuilder queueBuilder);

  void trackEventRecord(EventRecord eventRecord);

  void logSameEventWithPaging(String eventName, List<JSONObject> properties);

  void flush();

  void onActivityStarted(Activity activity);

  void pause();

  void handleDeeplink(Activity activity);

  void handleIntent(Intent intent);

  void setDataItem(DataItem dataItem);

  /**
   * This method and restartSdk are the only two that DisabledSelvedexSdk forwards to its InAppApi
   * core instead of rejecting.
   */
  Result<Empty> deleteUserData(String userId);

  Result<Empty> restartSdk(String userId);

  /**
   * userId may be null. The history list, or an Error, arrives only through the completion.
   */
  void fetchActionHistoryFromServer(@Nullable String userId, ActionHistoryIdType idType, List<String> eventTypeList, Completion<Result<List<ActionHistory>>> completion);

  void insertPushData(String pushData);

  /**
   * skip and limit page through the history; this type enforces no range on them.
   */
  void getActionHistory(int skip, int limit, List<String> eventTypeList, Completion<Result<List<ActionHistory>>> completion);

  void getAllActionHistory(List<String> eventTypeList, Completion<Result<List<ActionHistory>>> completion);

  void deleteActionHistory(@Nullable String userId, String historyId, long timestamp, Completion<Result<Empty>> completion);

  /**
   * Both userId and idType may be null.
   */
  void deleteAllActionHistory(@Nullable String userId, @Nullable ActionHistoryIdType idType, Completion<Result<Empty>> completion);

  void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> completion);

  /**
   * Unlike clearSyncedActionHistoryInLocalDB, it takes no completion, so the caller learns nothing
   * of the outcome.
   */
  void clearAllActionHistoryInLocalDB();

  void fetchInAppMessage(Completion<Result<Empty>> completion);

  void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> completion);

  void openInAppMessage(String campaignId, Completion<Result<Empty>> completion);

  void deleteAllInAppMessageDBContents();
}
