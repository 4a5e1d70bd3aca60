package app.tracking;

import android.os.Handler;
import android.os.Looper;

import io.selvedex.sdk.component.IObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * The handler is tied to the main looper when constructed. The shared hub is created on first
 * access to Holder.INSTANCE.
 */
public class ObserverHub {

    public List<IObserver<String>> observers;
    public Handler mainHandler;

    public static class Holder {
        public static final ObserverHub INSTANCE = new ObserverHub();
    }

    public ObserverHub() {
        observers = new ArrayList<>();
        mainHandler = new Handler(Looper.getMainLooper());
    }

}
