/*
 * Shared registry that stops registered components together; SocketKeepAliveManager and
 * UploadScheduler add themselves in their constructors. stop calls each non-null entry in
 * registration order and keeps the list, so repeated stops reach the same components again.
 */
package app.tracking;

import java.util.ArrayList;
import java.util.List;

public class StoppableRegistry implements Stoppable {
    public List<Stoppable> stoppables;

    public StoppableRegistry() {
        this.stoppables = new ArrayList<>();
    }

    public static StoppableRegistry getInstance() {
        return StoppableRegistryHolder.instance;
    }

    public void register(Stoppable stoppable) {
        stoppables.add(stoppable);
    }

    @Override
    public void stop() {
        for (Stoppable s : stoppables) {
            if (s != null) s.stop();
        }
    }

    public static class StoppableRegistryHolder {
        public static final StoppableRegistry instance = new StoppableRegistry();
    }
}
