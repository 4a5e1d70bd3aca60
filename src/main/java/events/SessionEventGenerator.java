/*
 * Emits abx start_session and end_session events to its observers and keeps the session state in
 * the DataRegistry, from which the constructor restores it. startSession runs only while
 * AppStateHolder's sessionActive flag is false and then sets it true; finishSession sets it false.
 * endSession records the end time at once but hands the end_session event to finishSession through
 * a one-minute Timer, and endSentLast stops a second end_session for the same session.
 * startSession also resets the in-app frequency cap and fetches in-app messages when the cached
 * response has expired, with results passed to ResultNotifier's observers.
 */
package events;

import api.InAppApi;
import app.config.AppStateHolder;
import data.DataItem;
import data.DataKey;
import event.EventRecord;
import app.selvedex.repository.DataRegistry;
import app.tracking.DeeplinkDeduplicator;
import app.tracking.ResultNotifier;
import app.tracking.UserPropertyUpdater;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SessionEventGenerator {
    public DataRegistry storage;
    public DeferredDeeplinkParams params;
    public String sessionId;
    public String endSessionId;
    public List<IObserver<EventRecord>> observers;
    /**
     * Start time of the latest session, or 0 when none is stored; the end_session duration is
     * endTime minus this value.
     */
    public long createdTime;
    /**
     * 0 means no session has ended yet, which makes the next start_session interval 0.
     */
    public long endTime;
    /**
     * True once end_session has gone out for the current session. It is persisted, so a restored
     * instance keeps the same rule.
     */
    public boolean endSentLast;
    public InAppApi inAppManager;
    public DeeplinkDeduplicator filter;
    public UserPropertyUpdater userPropertyUpdater;
    public Timer endTimer;

    public SessionEventGenerator(DataRegistry storage, DeferredDeeplinkParams params, InAppApi inAppManager, DeeplinkDeduplicator filter, UserPropertyUpdater userPropertyUpdater) {
        this.storage = storage;
        this.params = params;
        this.inAppManager = inAppManager;
        observers = new ArrayList<>();
        this.filter = filter;
        this.userPropertyUpdater = userPropertyUpdater;
        sessionId = this.storage.getString(DataKey.STRING_LAST_CREATED_SESSION_ID, null);
        endSessionId = this.storage.getString(DataKey.STRING_LAST_END_SESSION_ID, null);
        createdTime = this.storage.getLongOr(DataKey.LONG_LAST_SESSION_CREATED_TIME, 0L);
        endTime = this.storage.getLongOr(DataKey.LONG_LAST_SESSION_END_TIME, 0L);
        endSentLast = this.storage.getBooleanOr(DataKey.BOOLEAN_IS_END_SESSION_SENT_LAST, false);
        endTimer = null;
    }

    static public void onFetchCompleted(Result result) {
        AbxLog.d("SessionAutoEventGenerator fetchInAppMessage completed: " + result, true);
        for (IObserver observer : ResultNotifier.Holder.INSTANCE.observers) {
            observer.update(result);
        }
    }

    public void endSession() {
        // A pending end from an earlier call is cancelled, so only the latest end time is sent.
        if (endTimer != null) {
            endTimer.cancel();
            endTimer = null;
        }
        endTime = System.currentTimeMillis();
        storage.update(new DataItem(DataKey.LONG_LAST_SESSION_END_TIME, endTime, 5, SessionEventGenerator.class.getName(), true));
        String eventId = CommonUtils.randomUUIDWithCurrentTime(endTime);
        String eventTime = CommonUtils.getCurrentUTCInDBFormat(endTime);
        // Duration example: a session created at 1,000,000 ms and ended at 1,300,000 ms gives
        // 300,000 ms.
        final EventRecord endEvent = new EventRecord(eventId, null, "abx", "end_session", null, 0L, endTime - createdTime, eventTime);
        endTimer = new Timer();
        // The end_session event is sent only if no new session starts within a minute
        endTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (endTimer != null) {
                    // This timer runs one task; cancelling it lets its thread end afterwards.
                    endTimer.cancel();
                    endTimer = null;
                    // finishSession ignores the event if end_session was already sent for this
                    // session.
                    finishSession(endEvent);
                    storage.collect();
                }
            }
        }, 60000L);
    }

    public final void startSession(String openType, Map<String, Object> properties) {
        // A session already marked active makes this call a no-op: no id, time or event is
        // produced.
        if (AppStateHolder.Holder.INSTANCE.sessionActive.get() == true) return;
        sessionId = CommonUtils.randomUUIDWithCurrentTime();
        storage.update(new DataItem(DataKey.STRING_LAST_CREATED_SESSION_ID, sessionId, 5, SessionEventGenerator.class.getName(), true));
        createdTime = System.currentTimeMillis();
        storage.update(new DataItem(DataKey.LONG_LAST_SESSION_CREATED_TIME, createdTime, 5, SessionEventGenerator.class.getName(), true));
        inAppManager.resetSessionFrequencyCap();
        int minutesToExpiry = this.storage.getInt(DataKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, -1);
        long lastResponseTime = this.storage.getLongOr(DataKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, -1L);
        // Same expiry rule as in the daily check: -1 means never stored. For example, 10 minutes
        // after a response at T, a fetch happens once the current time exceeds T + 600,000 ms.
        if (minutesToExpiry == -1 || lastResponseTime == -1 || (lastResponseTime + ((minutesToExpiry * 60) * 1000) < System.currentTimeMillis())) {
            this.inAppManager.fetchInAppMessages(SessionEventGenerator::onFetchCompleted);
        }

        // A non-null map from the caller is changed in place by the put below.
        if (properties == null) {
            properties = new HashMap<>();
        }
        properties.put("abx:open_type", openType);

        Map<String, Object> startSessionParams = CommonUtils.parseValueWithDataType(properties, CommonUtils.FixType.PREFIX);

        // Interval since the last end. For example, a session that ended at 5,000,000 and a start
        // at 5,045,000 give 45,000 ms; the interval is 0 when no end is stored.
        EventRecord startEvent = new EventRecord("abx", "start_session", startSessionParams, endTime == 0 ? 0 : System.currentTimeMillis() - endTime, 0L);

        // Only first_open and deeplink_open update the last-open ids; other open types leave them
        // unchanged.
        if (openType.equals("first_open")) {
            storage.update(new DataItem(DataKey.STRING_LAST_FIRSTOPEN_ID, startEvent.eventId, 5, SessionEventGenerator.class.getName(), true));
            storage.update(new DataItem(DataKey.STRING_LAST_OPEN_ID, startEvent.eventId, 5, SessionEventGenerator.class.getName(), true));
        } else if (openType.equals("deeplink_open")) {
            storage.update(new DataItem(DataKey.STRING_LAST_DEEPLINK_ID, startEvent.eventId, 5, SessionEventGenerator.class.getName(), true));
            storage.update(new DataItem(DataKey.STRING_LAST_OPEN_ID, startEvent.eventId, 5, SessionEventGenerator.class.getName(), true));
        }

        // The session order number starts again at 0 for each new session.
        storage.update(new DataItem(DataKey.LONG_SESSION_ORDER_NO, 0l, 5, SessionEventGenerator.class.getName(), true));

        for (IObserver<EventRecord> observer : this.observers) {
            observer.update(startEvent);
        }
        // The flag is set only after observers get start_session, and endSentLast is cleared so
        // the coming end_session is allowed.
        AppStateHolder.Holder.INSTANCE.sessionActive.getAndSet(true);
        endSentLast = false;
        storage.update(new DataItem(DataKey.BOOLEAN_IS_END_SESSION_SENT_LAST, endSentLast, 5, SessionEventGenerator.class.getName(), true));
    }

    public final void finishSession(EventRecord endEvent) {
        // Blocks a second end_session for the same session, including one that follows a restore
        // from storage.
        if (endSentLast) return;
        endSessionId = sessionId;
        storage.update(new DataItem(DataKey.STRING_LAST_END_SESSION_ID, endSessionId, 5, SessionEventGenerator.class.getName(), true));
        for (IObserver<EventRecord> observer : observers) {
            observer.update(endEvent);
        }
        AppStateHolder.Holder.INSTANCE.sessionActive.getAndSet(false);
        endSentLast = true;
        storage.update(new DataItem(DataKey.BOOLEAN_IS_END_SESSION_SENT_LAST, endSentLast, 5, SessionEventGenerator.class.getName(), true));
    }

}
