/*
 * Decides once per calendar day whether to emit an abx daily_first_open event, and refreshes
 * in-app messages when the cached response has expired. checkDailyFirstOpen compares today's
 * yyyyMMdd date with the date stored in the DataRegistry. A change marks an event as pending in
 * storage, and the event goes to the observers only on a check that runs while the app is in the
 * foreground, either the same check or a later one. The pending flag and the date are both kept in
 * the registry, not only in fields. Fetch results reach ResultNotifier's observers through
 * onFetchCompleted, and stop cancels the expiry timer.
 */
package events;

import api.InAppApi;
import app.config.AppStateHolder;
import data.DataItem;
import data.DataKey;
import app.deeplink.DeeplinkUtils;
import event.EventRecord;
import app.selvedex.repository.DataRegistry;
import app.tracking.ResultNotifier;
import app.tracking.Stoppable;
import app.tracking.StoppableRegistry;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

public class DailyFirstOpenGenerator implements Stoppable {
    public String prevDate = null;
    public DataRegistry storage;
    public List<IObserver<EventRecord>> observers;
    /**
     * Pending-event flag. It is null until the first check loads it from storage; after that the
     * field is the working copy, and each change to it is written back.
     */
    public Boolean firstOpenSent;
    public Timer expiryTimer;
    public InAppApi inAppManager;

    public DailyFirstOpenGenerator(DataRegistry storage, InAppApi inAppManager) {
        this.storage = storage;
        this.inAppManager = inAppManager;
        this.observers = new ArrayList<>();
        StoppableRegistry.getInstance().register(this);
    }

    public static void onFetchCompleted(Result result) {
        AbxLog.d("DailyFirstOpenAutoEventGenerator fetchInAppMessage completed: " + result, true);
        for (IObserver observer : ResultNotifier.Holder.INSTANCE.observers) {
            observer.update(result);
        }
    }

    @Override
    public void stop() {
        // Cancels and clears the timer; a second call finds it null and does nothing.
        if (this.expiryTimer != null) {
            this.expiryTimer.cancel();
            this.expiryTimer = null;
        }
    }

    public final void checkDailyFirstOpen() {
        // Nothing is checked or stored while all tracking is stopped or while the app is stopped.
        if (DeeplinkUtils.isSelvedexAllStopped(this.storage) || AppStateHolder.Holder.INSTANCE.appStopped.get()) return;
        try {
            this.prevDate = this.storage.getString(DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, null);
            String currentDate = DeeplinkUtils.formatCurrentDate("yyyyMMdd");
            String prevDate = this.prevDate;
            // The flag is loaded from storage only once per instance, and a missing stored value
            // counts as no pending event.
            if (firstOpenSent == null) {
                if (this.storage.getString(DataKey.STRING_SEND_DAILY_FIRST_OPEN_EVT, null) == null) {
                    firstOpenSent = false;
                } else {
                    firstOpenSent = Boolean.valueOf(this.storage.getString(DataKey.STRING_SEND_DAILY_FIRST_OPEN_EVT, null));
                }
            }
            // On the very first check no date is stored, so today is saved and the comparison
            // below finds no change; no event is emitted for that first day.
            if (CommonUtils.isNullOrEmpty(prevDate)) {
                this.storage.update(new DataItem(DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, currentDate, 5, DailyFirstOpenGenerator.class.getName(), true));
                prevDate = currentDate;
                this.prevDate = currentDate;
            }
            AbxLog.i("Daily First Open... NOW : " + currentDate + " , PREV : " + prevDate, true);
            // On a new day the stored notification id is cleared, today's date is saved, and the
            // pending flag is set and persisted, all before the app config is requested.
            if (!prevDate.equals(currentDate)) {
                this.storage.update(new DataItem(DataKey.STRING_ABX_NOTIFICATION_ID, "", 5, DailyFirstOpenGenerator.class.getName(), true));
                this.storage.update(new DataItem(DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, currentDate, 5, DailyFirstOpenGenerator.class.getName(), true));
                firstOpenSent = true;
                this.storage.update(new DataItem(DataKey.STRING_SEND_DAILY_FIRST_OPEN_EVT, firstOpenSent.toString(), 5, DailyFirstOpenGenerator.class.getName(), true));
                inAppManager.requestAppConfig();
            }
            // The event is emitted only in the foreground. A day change seen in the background
            // leaves the flag true, so the next foreground check emits it. The flag is cleared
            // before the pause check, so while paused that day's event is dropped rather than kept
            // pending.
            if (AppStateHolder.Holder.INSTANCE.foreground.get() && firstOpenSent) {
                firstOpenSent = false;
                this.storage.update(new DataItem(DataKey.STRING_SEND_DAILY_FIRST_OPEN_EVT, firstOpenSent.toString(), 5, DailyFirstOpenGenerator.class.getName(), true));
                if (!DeeplinkUtils.isSelvedexPaused(this.storage)) {
                    EventRecord event = new EventRecord("abx", "daily_first_open", null, 0L, 0L);
                    for (IObserver<EventRecord> observer : this.observers) {
                        observer.update(event);
                    }
                }
            }
            this.prevDate = currentDate;
            // -1 marks a value that was never stored. For example, with 30 minutes and a last
            // response at time T, a fetch happens once the current time passes T + 1,800,000 ms.
            int minutesToExpiry = this.storage.getInt(DataKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, -1);
            long lastResponseTime = this.storage.getLongOr(DataKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, -1L);
            // Fetch again unless the last in-app message response has not expired yet
            if (minutesToExpiry == -1 || lastResponseTime == -1L || lastResponseTime + ((minutesToExpiry * 60) * 1000) < System.currentTimeMillis()) {
                inAppManager.fetchInAppMessages(DailyFirstOpenGenerator::onFetchCompleted);
            }
        } catch (Exception e) {
            // Any failure in the check is only logged, and the caller sees no exception.
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }
}
