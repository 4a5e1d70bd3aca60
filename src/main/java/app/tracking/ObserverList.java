package app.tracking;

import io.selvedex.sdk.component.IObserver;

import java.util.ArrayList;
import java.util.List;

public class ObserverList {

    public List<IObserver<String>> observers = new ArrayList<>();

    /**
     * Holder class: the shared list is created on first access to Holder.INSTANCE.
     */
    public static class Holder {
        public static final ObserverList INSTANCE = new ObserverList();
    }

    /**
     * Runs on the caller's thread. Changing the list during the loop makes the ArrayList iterator
     * throw.
     */
    public void notifyObservers(String deeplink) {
        for (IObserver<String> observer : observers) {
            observer.update(deeplink);
        }
    }
}
