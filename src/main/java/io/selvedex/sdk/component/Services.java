/*
 * Lists the components that callers can request from the SDK's service container. Each getter
 * declares NotInitializedException, which the locator throws when the Android context is missing,
 * so callers must handle components that are unavailable before setup.
 */
package io.selvedex.sdk.component;

import app.selvedex.repository.DataRegistry;
import app.tracking.EventBatcher;
import app.tracking.EventSamplingFilter;
import app.tracking.UserPropertyStore;
import events.DailyFirstOpenGenerator;
import events.DeeplinkHandler;
import events.SessionEventGenerator;

import android.content.Context;

public interface Services {
    Context getContext() throws NotInitializedException;

    UserPropertyStore getUserPropertyStore() throws NotInitializedException;

    SessionEventGenerator getSessionEventGenerator() throws NotInitializedException;

    DeeplinkHandler getDeeplinkHandler() throws NotInitializedException;

    DataRegistry getDataRegistry() throws NotInitializedException;

    public EventBatcher getEventBatcher() throws NotInitializedException;

    public DailyFirstOpenGenerator getDailyFirstOpenGenerator() throws NotInitializedException;

    EventSamplingFilter getEventSamplingFilter() throws NotInitializedException;

    /**
     * Checked exception signalling that a required input, such as the context, has not been
     * supplied yet; LazyValue leaves its value unset after it, so a later request retries.
     */
    public static class NotInitializedException extends Exception {
        public NotInitializedException(final String message) {
            super(message);
        }
    }
}
