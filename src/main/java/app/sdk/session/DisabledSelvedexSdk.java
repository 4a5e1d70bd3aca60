/*
 * Implements SelvedexSdkApi as an inert replacement that holds only an InAppApi core. The
 * constructor logs the disabled reason. After that, deleteUserData and restartSdk pass the user id
 * to the core and return its Result. Every other method only writes a warning. Methods that take a
 * Completion call it synchronously with an Error before logging. initialize returns an Error and
 * saveUserPropertyWithoutEvent returns null. No state is kept besides the core, so calls made here
 * leave nothing behind.
 */
package app.sdk.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.ActionQueueBuilder;

import api.InAppApi;
import data.DataItem;
import event.EventRecord;

import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * Stand-in used while the SDK is disabled: each call is logged and any completion
 * receives an error. Only user data deletion and restart still reach the core.
 */
public class DisabledSelvedexSdk implements SelvedexSdkApi {
  /**
   * Read only by deleteUserData and restartSdk and never null-checked, so those two calls need a
   * non-null core.
   */
  public final InAppApi core;

  /**
   * The reason is only written to the debug log here and is not stored anywhere.
   */
  public DisabledSelvedexSdk(String disabledReason, InAppApi core) {
    AbxLog.d("ABX SDK가 Disabled 되었습니다. 이유는 = " + disabledReason, true);
    this.core = core;
  }

  /**
   * Always returns an Error, whatever the keys; the SDK is not initialized again here.
   */
  @Override
  public Result<String> initialize(Context context, String appKey, String secretKey) {
    AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", true);

    return io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다.");
  }

  /**
   * The properties are discarded here. This class keeps no queue, so they are never saved later.
   */
  @Override
  public void saveUserProperty(ActionQueueBuilder queueBuilder) {
    AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
  }

  /**
   * Returns null rather than true or false, so a caller that unboxes the result to boolean gets a
   * NullPointerException.
   */
  @Override
  public Boolean saveUserPropertyWithoutEvent(ActionQueueBuilder queueBuilder) {
    AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", true);

    return null;
  }

  /**
   * The record is dropped, not queued.
   */
  @Override
  public void trackEventRecord(EventRecord eventRecord) {
    AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
  }

  @Override
  public void logSameEventWithPaging(String eventName, List<JSONObject> properties) {
    AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
  }

  /**
   * There is nothing to flush, since this class queues no events.
   */
  @Override
  public void flush() {
    AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
  }

  @Override
  public void onActivityStarted(Activity activity) {
    AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
  }

  @Override
  public void pause() {
    AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
  }

  /**
   * The activity is not read, so any deeplink it carries goes unhandled.
   */
  @Override
  public void handleDeeplink(Activity activity) {
    AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
  }

  @Override
  public void handleIntent(Intent intent) {
    AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
  }

  @Override
  public void setDataItem(DataItem dataItem) {
    AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
  }

  /**
   * Forwarded unchanged, so user data can still be deleted while disabled. The core's Result,
   * success or error, is returned as is.
   */
  @Override
  public Result<Empty> deleteUserData(String userId) {
    AbxLog.d("Delete user data api called!", true);
    return core.deleteUserData(userId);
  }

  /**
   * Also forwarded to the core, through validateId with the same user id. The core's result is
   * returned as is.
   */
  @Override
  public Result<Empty> restartSdk(String userId) {
    AbxLog.d("Restart SDK api called!", true);
    return core.restartSdk(userId);
  }

  /**
   * The completion runs on the caller's thread before the warning is logged. A null completion
   * throws NullPointerException before anything is logged. userId, idType and eventTypeList are
   * ignored.
   */
  @Override
  public void fetchActionHistoryFromServer(@Nullable String userId, ActionHistoryIdType idType, List<String> eventTypeList, Completion<Result<List<ActionHistory>>> completion) {
    completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));

    AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
  }

  /**
   * The push payload is discarded.
   */
  @Override
  public void insertPushData(String pushData) {
    AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
  }

  /**
   * skip and limit are not checked, so any values, negative ones included, get the same Error.
   */
  @Override
  public void getActionHistory(int skip, int limit, List<String> eventTypeList, Completion<Result<List<ActionHistory>>> completion) {
    completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));

    AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
  }

  @Override
  public void getAllActionHistory(List<String> eventTypeList, Completion<Result<List<ActionHistory>>> completion) {
    completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));

    AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
  }

  /**
   * historyId and timestamp are ignored and nothing is deleted.
   */
  @Override
  public void deleteActionHistory(@Nullable String userId, String historyId, long timestamp, Completion<Result<Empty>> completion) {
    completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));

    AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
  }

  @Override
  public void deleteAllActionHistory(@Nullable String userId, @Nullable ActionHistoryIdType idType, Completion<Result<Empty>> completion) {
    completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));

    AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
  }

  /**
   * No local rows are touched; the completion only receives the Error.
   */
  @Override
  public void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> completion) {
    completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));

    AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
  }

  /**
   * Only logs. Nothing is cleared while the SDK is disabled.
   */
  @Override
  public void clearAllActionHistoryInLocalDB() {
    AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
  }

  /**
   * No request is made, and the completion gets the Error at once.
   */
  @Override
  public void fetchInAppMessage(Completion<Result<Empty>> completion) {
    completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));

    AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
  }

  @Override
  public void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> completion) {
    completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));

    AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
  }

  /**
   * campaignId is not used, and no message is shown.
   */
  @Override
  public void openInAppMessage(String campaignId, Completion<Result<Empty>> completion) {
    completion.handle(io.selvedex.sdk.domain.model.Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));

    AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
  }

  /**
   * Only logs. Nothing is deleted while the SDK is disabled.
   */
  @Override
  public void deleteAllInAppMessageDBContents() {
    AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
  }
}
