/*
 * Decides whether an incoming deeplink should be ignored, and records the ad key of each accepted
 * one. A link is rejected when its ad key was already seen by this object or matches the last key
 * kept in the registry, when its applink payload carries is_used_abx_applink=true, or when the
 * key's issue time is more than seven days old. Accepted keys go into both the in-memory set and
 * the registry, so a later call with the same key is rejected.
 */
package app.tracking;

import android.net.Uri;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;

import app.selvedex.repository.DataRegistry;
import data.DataItem;
import data.DataKey;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DeeplinkDeduplicator {
    /**
     * Keys accepted by this instance; the set lives only as long as the object, while the registry
     * keeps just the latest key.
     */
    public HashSet<String> usedDeeplinkKeys = new HashSet<String>();
    public DataRegistry store;

    public DeeplinkDeduplicator(DataRegistry store) {
        this.store = store;
    }

    public boolean isRejectedDeeplink(Map<String, Object> deeplinkParams) {
        String adKey = (String) deeplinkParams.get("abx:deeplink_adkey");
        String lastAdKey = store.getString(DataKey.STRING_LAST_ABX_TID, null);
        String applink = (String) deeplinkParams.get("abx:deeplink_payload");

        if (adKey != null && usedDeeplinkKeys.contains(adKey)) {
            AbxLog.d("deeplink_adkey : " + adKey + " is already used!", true);
            return true;
        }

        if (lastAdKey != null && adKey != null && lastAdKey.equals(adKey)) {
            AbxLog.d("deeplink_adkey : " + adKey + " is already used!", true);
            return true;
        }

        // The flag is read with Boolean.valueOf, so only a case-insensitive "true" rejects; a
        // missing payload or any other value lets this check pass.
        if (CommonUtils.isNullOrEmpty(applink) == false && Uri.parse(applink).getQueryParameter("is_used_abx_applink") != null && Boolean.valueOf(Uri.parse(applink).getQueryParameter("is_used_abx_applink"))) {
            AbxLog.d("applink : " + applink + " is already used!", true);
            return true;
        }

        // A link without an ad key skips expiry and recording, and is accepted unless its applink
        // flag rejected it above.
        if (adKey != null) {
            long currentTimeMillis = System.currentTimeMillis();
            long issueTimeMillis = 0;
            // A key without ":", or without a readable time, keeps an issue time of 0, so it always
            // counts as expired. "ncpi" keys carry the time in the second field, all others in the
            // first.
            if (adKey.contains(":")) {
                try {
                    if (adKey.startsWith("ncpi"))
                        issueTimeMillis = Long.valueOf(adKey.split(":")[1]);
                    else
                        issueTimeMillis = Long.valueOf(adKey.split(":")[0]);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    AbxLog.d("deeplink_adkey : " + adKey + " has no readable time!", true);
                }
            }

            // Hours are truncated: a key 168 h 59 min old converts to 168 and is kept, while one
            // 169 h old is rejected.
            if (TimeUnit.HOURS.convert(currentTimeMillis - issueTimeMillis, TimeUnit.MILLISECONDS) > 7 * 24) {
                AbxLog.d("deeplink_adkey : " + adKey + " is expired!", true);
                return true;
            }

            usedDeeplinkKeys.add(adKey);
            store.update(new DataItem(DataKey.STRING_LAST_ABX_TID, adKey, 5, DeeplinkDeduplicator.class.getName(), true));
        }
        return false;
    }
}
