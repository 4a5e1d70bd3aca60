/*
 * Handles the outcome of a deferred-deeplink request. On success it posts a DeeplinkNotifier
 * carrying the deeplink to ObserverHub's mainHandler, so the notification runs later on that
 * handler's thread rather than inside this callback. On failure it only logs the response code.
 */
package events;

import net.ApiClient;
import app.tracking.DeeplinkNotifier;
import app.tracking.ObserverHub;

import io.selvedex.sdk.component.AbxLog;

public class DeferredDeeplinkCallback implements ApiClient.DeferredDeeplinkListener {
    public DeferredDeeplinkCallback(DeferredDeeplinkParams params) {}

    @Override
    public void onSuccess(String deeplink, int statusCode) {
        AbxLog.d("Terminated FirstOpen", true);
        AbxLog.i("API getDeferredDeeplink connectSuccess !! " + deeplink, true);
        ObserverHub hub = ObserverHub.Holder.INSTANCE;
        hub.mainHandler.post(new DeeplinkNotifier(hub, deeplink));
    }

    @Override
    public void onFailure(int responseCode) {
        AbxLog.d("Terminated FirstOpen", true);
        AbxLog.w("API getDeferredDeeplink connectFail !! ", true);
        AbxLog.d("DeferredDeeplink responseCode : " + responseCode, true);
    }
}
