/*
 * Supplies SessionData; DefaultStateSource returns a new SessionData with a null first argument
 * and an empty map on every call.
 */
package app.tracking;

import io.selvedex.sdk.domain.model.SessionData;

import java.util.HashMap;

public interface StateSource {
    SessionData getState();

    class DefaultStateSource implements StateSource {
        @Override
        public SessionData getState() {
            return new SessionData(null, new HashMap<>());
        }
    }
}
