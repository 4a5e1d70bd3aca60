/*
 * Runs as a task that reads the "deeplink" field from a JSON string and hands it to every observer
 * registered in the hub, on whatever thread runs it. A missing or JSON-null field is delivered as
 * null, and unparseable JSON is delivered as an error message beginning "JsonException error : "
 * instead of a link.
 */
package app.tracking;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class DeeplinkNotifier implements Runnable {
    public final ObserverHub hub;
    public final String json;

    public DeeplinkNotifier(ObserverHub hub, String json) {
        this.hub = hub;
        this.json = json;
    }

    @Override
    public void run() {
        String deeplink = null;
        try {
            JSONObject obj = new JSONObject(json);
            String key = "deeplink";
            deeplink = (CommonUtils.isNullOrEmpty(key) || obj.isNull(key)) ? null : String.valueOf(obj.get(key));
        } catch (JSONException ex) {
            AbxLog.e(Arrays.toString(ex.getStackTrace()), true);
            deeplink = "JsonException error : " + ex.getMessage();
        }

        for (IObserver<String> observer : hub.observers) {
            observer.update(deeplink);
        }
    }

}
