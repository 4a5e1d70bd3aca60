/*
 * Delivers action events to registered observers on the Android main thread. postAction packs its
 * four arguments into a map under the keys actionId, actionType, actionArg and isClosed. It then
 * posts one notification pass to a main-looper Handler, so observers run on the main thread in
 * posting order, whatever thread called postAction.
 */
package app.tracking;

import android.os.Handler;
import android.os.Looper;

import io.selvedex.sdk.component.IObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActionNotifier {
    public List<IObserver<HashMap<String, Object>>> observers;
    public Handler handler;

    public ActionNotifier() {
        this.observers = new ArrayList<>();
        this.handler = new Handler(Looper.getMainLooper());
    }

    private void notifyObservers(HashMap<String, Object> value) {
        for (IObserver<HashMap<String, Object>> observer : observers) {
            observer.update(value);
        }
    }

    public void postAction(String actionId, String actionType, String actionArg, boolean isClosed) {
        final HashMap<String, Object> value = new HashMap<>();
        value.put("actionId", actionId);
        value.put("actionType", actionType);
        value.put("actionArg", actionArg);
        value.put("isClosed", isClosed);

        // The map is complete before posting, so the delayed pass sees exactly the values given to
        // this call.
        handler.post(() -> notifyObservers(value));
    }

    public static class ActionNotifierHolder {
        /**
         * Holder class, so the shared instance is created on the first access to
         * ActionNotifierHolder.
         */
        public static final ActionNotifier instance = new ActionNotifier();
    }
}
