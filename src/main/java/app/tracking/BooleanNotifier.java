/*
 * Holds a shared, publicly exposed list of Boolean observers; this class itself never notifies
 * them, so callers manage and walk the list.
 */
package app.tracking;

import io.selvedex.sdk.component.IObserver;

import java.util.ArrayList;
import java.util.List;

public class BooleanNotifier {
    public List<IObserver<Boolean>> observers;

    public BooleanNotifier() {
        this.observers = new ArrayList<>();
    }

    public static class Holder {
        public static final BooleanNotifier INSTANCE = new BooleanNotifier();
    }
}
