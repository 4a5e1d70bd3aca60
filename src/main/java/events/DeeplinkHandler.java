/*
 * Two entry points, one for an Activity and one for a bare Intent, run the same steps. Each
 * confirms an abx deeplink is present, takes its URI, extracts its parameters, lets the
 * DeeplinkDeduplicator reject it and converts the values by prefix. It then builds the event,
 * saves its id as both last deeplink id and last open id, notifies this handler's observers and
 * broadcasts the URI string through ObserverList. Stripping comes last, so observers see the
 * parameters before they are removed. The Activity path relies on DeeplinkUtils for the URI and
 * for stripping, while the Intent path decodes the data itself and strips through stripAbxParams.
 */
package events;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import data.DataItem;
import data.DataKey;
import app.deeplink.DeeplinkUtils;
import event.EventRecord;
import app.selvedex.repository.DataRegistry;
import app.tracking.DeeplinkDeduplicator;
import app.tracking.ObserverList;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns an selvedex deeplink carried by an Activity or Intent into a deeplink_open event, then
 * removes the tracking parameters.
 */
public class DeeplinkHandler {
    public DataRegistry storage;
    /**
     * Starts empty; each observer added by callers receives every accepted deeplink_open event, in
     * list order.
     */
    public List<IObserver<EventRecord>> observers;
    public DeeplinkDeduplicator filter;

    public DeeplinkHandler(DataRegistry storage, DeeplinkDeduplicator filter) {
        this.storage = storage;
        this.observers = new ArrayList<>();
        this.filter = filter;
    }

    public void handleActivity(Activity activity){
        if(!DeeplinkUtils.hasAbxDeeplink(activity, this.storage)){
            AbxLog.e("Check selvedex Parameters :: There is no selvedex deeplink parameter in Activity!", true);
            return;
        }

        Uri uri = DeeplinkUtils.getDeeplinkUri(activity);
        if (uri == null) {
            AbxLog.d("deeplink uri is null", true);
            return;
        }

        String strUri = uri.toString();
        Map<String, Object> properties = DeeplinkUtils.extractDeeplinkParams(strUri);
        // A rejected deeplink stops here, before any storage write or notification.
        if(this.filter.isRejectedDeeplink(properties)) return;
        Map<String, Object> deeplinkParams = CommonUtils.parseValueWithDataType(properties, CommonUtils.FixType.PREFIX);

        EventRecord deeplinkEvent = new EventRecord("abx", "deeplink_open", deeplinkParams, 0L, 0L);
        // The same event id becomes both the last deeplink id and the last open id.
        this.storage.update(new DataItem(DataKey.STRING_LAST_DEEPLINK_ID, deeplinkEvent.eventId, 5, DeeplinkHandler.class.getName(), true));
        this.storage.update(new DataItem(DataKey.STRING_LAST_OPEN_ID, deeplinkEvent.eventId, 5, DeeplinkHandler.class.getName(), true));

        for (IObserver<EventRecord> observer : this.observers) {
            observer.update(deeplinkEvent);
        }

        // The URI is read from the activity again here, after the observers have run and before
        // the parameters are stripped.
        ObserverList.Holder.INSTANCE.notifyObservers(DeeplinkUtils.getDeeplinkUri(activity).toString());
        DeeplinkUtils.stripAbxParamsFromIntent(activity, this.storage);
    }

    public void handleIntent(Intent intent){
        if(!DeeplinkUtils.hasAbxDeeplink(intent, this.storage)){
            AbxLog.e("Check selvedex Parameters :: There is no selvedex deeplink parameter in Intent!", true);
            return;
        }

        // Appending the Uri to a StringBuilder gives its string form, which is URL-decoded and
        // parsed again. A null intent or missing data gives null.
        Uri uri = (intent != null && intent.getData() != null) ? Uri.parse(Uri.decode(new StringBuilder().append(intent.getData()).toString())) : null;
        if (uri == null) {
            AbxLog.d("deeplink uri is null", true);
            return;
        }

        String strUri = uri.toString();
        Map<String, Object> properties = DeeplinkUtils.extractDeeplinkParams(strUri);
        if(this.filter.isRejectedDeeplink(properties)) return;
        Map<String, Object> deeplinkParams = CommonUtils.parseValueWithDataType(properties, CommonUtils.FixType.PREFIX);

        EventRecord deeplinkEvent = new EventRecord("abx", "deeplink_open", deeplinkParams, 0L, 0L);
        this.storage.update(new DataItem(DataKey.STRING_LAST_DEEPLINK_ID, deeplinkEvent.eventId, 5, DeeplinkHandler.class.getName(), true));
        this.storage.update(new DataItem(DataKey.STRING_LAST_OPEN_ID, deeplinkEvent.eventId, 5, DeeplinkHandler.class.getName(), true));

        for (IObserver<EventRecord> observer : this.observers) {
            observer.update(deeplinkEvent);
        }

        // Decoded the same way as above, from intent data that has not been rewritten yet.
        Uri decodedUri = (intent != null && intent.getData() != null) ? Uri.parse(Uri.decode(intent.getData().toString())) : null;
        ObserverList.Holder.INSTANCE.notifyObservers(decodedUri.toString());

        stripAbxParams(intent, this.storage);
    }

    /**
     * Removes abx_tid and abx_tracker_id from the intent's data string. For selvedex URLs it also
     * adds is_used_abx_applink=true.
     */
    private void stripAbxParams(Intent intent, DataRegistry storage) {
        Uri uri = (intent != null && intent.getData() != null) ? Uri.parse(Uri.decode(new StringBuilder().append(intent.getData()).toString())) : null;
        // After decoding, a '#' would start a fragment and hide later parameters from
        // getQueryParameter; encoding it as %23 keeps them in the query.
        if (uri != null && uri.toString().indexOf('#') != -1) {
            uri = Uri.parse(uri.toString().replaceAll("\\#", "%23"));
        }
        if (uri != null && uri.isHierarchical()) {
            // query holds the whole decoded data string, not only its query part. This is the text
            // that gets rewritten and set back as the intent data.
            String query = Uri.decode((intent != null && intent.getData() != null) ? intent.getDataString() : null);
            if(uri.getQueryParameter("abx_tid") != null) {
                String abxParam = "abx_tid" + "=" + uri.getQueryParameter("abx_tid");
                String targetStr = null;
                if(uri.getQuery().length() == abxParam.length())
                    targetStr = '\\' + "?" + abxParam;
                else if(query != null && query.length() - abxParam.length() == query.indexOf(abxParam))
                    targetStr = '&' + abxParam;
                else
                    targetStr = abxParam + '&';

                if(!CommonUtils.isNullOrEmpty(query)) query = query.replaceFirst(targetStr, "");
            } else {
                AbxLog.d("abx_tid doesn't exist", true);
            }

            if(uri.getQueryParameter("abx_tracker_id") != null) {
                String abxParam = "abx_tracker_id" + "=" + uri.getQueryParameter("abx_tracker_id");
                String targetStr = null;
                // It is also the only parameter left once abx_tid is cut.
                if(uri.getQuery().length() == abxParam.length() || (query != null && query.endsWith("?" + abxParam)))
                    targetStr = '\\' + "?" + abxParam;
                else if(query != null && query.length() - abxParam.length() == query.indexOf(abxParam))
                    targetStr = '&' + abxParam;
                else
                    targetStr = abxParam + '&';

                if(!CommonUtils.isNullOrEmpty(query)) query = query.replaceFirst(targetStr, "");
            } else {
                AbxLog.d("abx_tracker_id doesn't exist", true);
            }

            // The app key from storage feeds isSelvedexUrl both here and in the final check.
            String originAppKey = storage.getString(DataKey.STRING_APPKEY, null);
            // The marker is added only once. If the original URI already has is_used_abx_applink,
            // or nothing is left of the string, the query is left as it is.
            if(DeeplinkUtils.isSelvedexUrl(uri, originAppKey) && !CommonUtils.isNullOrEmpty(query) && uri.getQueryParameter("is_used_abx_applink") == null){
                query = Uri.parse(query).buildUpon().appendQueryParameter("is_used_abx_applink", "true").build().toString();
            }

            // The intent data is replaced only if an abx parameter was present or the URL is an
            // selvedex URL.
            if(uri.getQueryParameter("abx_tid") == null && uri.getQueryParameter("abx_tracker_id") == null && !DeeplinkUtils.isSelvedexUrl(uri, originAppKey)) {
                AbxLog.e("Check Selvedex Parameters :: There is no Deeplink information in Activity!", true);
            } else {
                // The new intent data is parsed from the decoded, rewritten string, so it is not
                // re-encoded.
                intent.setData(Uri.parse(query));
            }
        }
    }
}
