/*
 * Holds the shared list of observers for Result<Empty> values, reachable through Holder.INSTANCE;
 * the class itself never notifies them, so callers walk the list.
 */
package app.tracking;

import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;

import java.util.ArrayList;
import java.util.List;

public class ResultNotifier {
    public List<IObserver<Result<Empty>>> observers;

    public ResultNotifier() {
        this.observers = new ArrayList<>();
    }

    public static class Holder {
        public static final ResultNotifier INSTANCE = new ResultNotifier();
    }
}
