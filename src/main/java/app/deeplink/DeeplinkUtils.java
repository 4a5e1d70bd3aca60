/*
 * Static helpers that read and clean deep-link URIs, hash strings to MD5 hex, format and parse GMT
 * or UTC timestamps, check network reachability and read stop, pause and forget-me flags from a
 * DataRegistry. The deep-link path decodes an incoming URI and removes the abx_tid and
 * abx_tracker_id query pairs from its text. It tags app-link URIs whose host begins with the
 * stored appkey, then either writes the result back into the Activity's Intent or returns it.
 * hasAbxDeeplink and isSelvedexUrl decide whether a URI carries any of this data, reading the
 * appkey stored under DataKey.STRING_APPKEY. The class keeps no fields, so each call reads the
 * registry afresh; isSdkDisabled checks forget-me, then stop state, then pause, in that order.
 */
package app.deeplink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.SyncRequest;
import io.selvedex.sdk.utils.CommonUtils;

import app.selvedex.repository.DataRegistry;
import data.DataKey;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class DeeplinkUtils {

    // create a date format in the GMT time zone
    public static SimpleDateFormat createGmtFormat(final String formatString) {
        // Locale.US keeps digits and month or day names the same whatever the device locale is, so
        // formatted strings stay machine-readable.
        final SimpleDateFormat format = new SimpleDateFormat(formatString, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return format;
    }

    // format current date
    public static String formatCurrentDate(final String dateFormat) {
        // The quoted 'GMT' is literal text and Z prints the signed four-digit offset, so the
        // result looks like GMT+0900 or GMT-0500.
        final String timeZoneFormat = "'GMT'Z";
        // get the current offset of the default time zone, such as GMT+0900
        final SimpleDateFormat tzSdf = new SimpleDateFormat(timeZoneFormat, Locale.US);
        // A GMT offset is always a zone id that TimeZone.getTimeZone reads, summer time included.
        final String timeZone = tzSdf.format(System.currentTimeMillis());

        // get date for current time
        final SimpleDateFormat dateSdf = new SimpleDateFormat(dateFormat, Locale.US);
        // The zone is a fixed offset taken at this moment, so the date below is printed in local
        // wall-clock time with no further daylight-saving shifts.
        dateSdf.setTimeZone(TimeZone.getTimeZone(timeZone));
        return dateSdf.format(new Date());
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
     * charset, or null if the MD5 algorithm is unavailable.
     */
    public static String getMD5DigestPlainText(final String strPlain){
        String md5 = null;
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(strPlain.getBytes());
            final byte[] mdbytes = md.digest();

            //convert the byte to hex format
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < mdbytes.length; i++) {
                // Adding 0x100 forces three hex digits, and the first one is dropped, which keeps
                // the leading zero. Example: byte 0x0A gives 10 + 256 = 266, that is "10a", and
                // substring(1) yields "0a".
                sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
            }

            md5 = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
        // Stays null when the catch branch ran, so callers receive null rather than an empty
        // string.
        return md5;
    }

    /**
     * The mask drops the sign extension of the cast. Example: byte -1 widens to long -1, and -1 &
     * 0xFF gives 255.
     */
    public static long toUnsignedLong(byte x) {
        // Given x is signed byte, convert it  to unsigned long
        return ((long)x) & 0xFF;
    }

    // lowercase MD5 hex of the input, or the input itself if MD5 is unavailable
    public static String md5LowerOrInput(String input) {
        // Produces the same lowercase hex as getMD5DigestPlainText, except that on failure it
        // falls back to the input instead of null.
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(input.getBytes());
            byte[] bytes = m.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                // %02X pads each byte to two uppercase digits, for example 0x0A becomes "0A", and
                // the whole string is lowercased afterwards.
                sb.append(String.format("%02X", bytes[i] & 0xFF));
            }
            return sb.toString().toLowerCase(Locale.ENGLISH);
        }
        catch (NoSuchAlgorithmException e) {
            AbxLog.w("md5 error: " + e.getMessage(), true);
        }
        return input;
    }

    /**
     * Synchronized on the class object, so concurrent callers take turns. Only Wi-Fi or cellular
     * transports count as connected on API 23 and later; an active network with neither, such as
     * ethernet only, reports false.
     */
    public synchronized static boolean isNetworkConnected(final Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetwork and NetworkCapabilities need API 23 (M). Older devices use the
        // NetworkInfo path in the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Network network = cm.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
                if (networkCapabilities != null) {
                    return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                }
            } else {
                return false;
            }
        }
        else {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }
        // Reached when the active network exists but its capabilities are null, which is treated
        // as not connected.
        return false;
    }

    // get deeplink Uri, returns null if there is no activity, intent or data
    public static Uri getDeeplinkUri(final Activity activity) {
        // All three checks come before any use, so a missing Activity, Intent or data gives null
        // instead of throwing.
        if (activity == null || activity.getIntent() == null || activity.getIntent().getData() == null) {
            return null;
        }
        // The data string is percent-decoded once before parsing, so an escape such as %26 becomes
        // a literal '&' and can split query parameters differently than in the original Intent.
        return Uri.parse(Uri.decode(activity.getIntent().getData().toString()));
    }

    // Do Strip Payload only from latest activity
    public static void stripAbxParamsFromIntent(final Activity activity, final DataRegistry dataRegistry) {
        if (activity == null || activity.getIntent() == null || activity.getIntent().getData() == null) {
            return;
        }

        // Parsed from the decoded data string; this URI is used only to look up parameter values
        // and the query length, while the edits are made on the rawUrl string below.
        Uri activityIncomingUri = Uri.parse(Uri.decode(activity.getIntent().getData().toString()));

        if (activityIncomingUri.toString().indexOf('#') != -1) {
            // A '#' would start a URI fragment, so anything after it would stop counting as a
            // query parameter. It is replaced with "%23", its escape, so that text stays inside the
            // query when the string is parsed again.
            activityIncomingUri = Uri.parse(activityIncomingUri.toString().replaceAll("\\#", "%23"));
        }

        String newDecodedString = null;
        Uri newAbxUri = null;

        // rawUrl is the decoded text that gets edited. The parameter values read from
        // activityIncomingUri are searched for inside it as plain text.
        String rawUrl = Uri.decode(activity.getIntent().getDataString());
        if (activityIncomingUri == null || !activityIncomingUri.isHierarchical()) {
            return;
        }

        String targetRemoveParam;

        // getQueryParameter throws on opaque URIs, which is why the isHierarchical check above
        // must run first.
        if (activityIncomingUri.getQueryParameter("abx_tid") != null) {
            targetRemoveParam = "abx_tid" + "=" +
                    activityIncomingUri.getQueryParameter("abx_tid");

            String targetRemoveString;
            if (activityIncomingUri.getQuery().length() == targetRemoveParam.length()) {
                targetRemoveString = "\\?" + Pattern.quote(targetRemoveParam);
            }
            else if (rawUrl != null &&
                    rawUrl.length() - targetRemoveParam.length() == rawUrl.indexOf(targetRemoveParam)) {
                targetRemoveString = "&" + Pattern.quote(targetRemoveParam);
            }
            else {
                // The pair is first or in the middle, so the '&' after it is removed. Example:
                // ?abx_tid=7&a=1 becomes ?a=1. Pattern.quote keeps regex characters in the value
                // literal, and replaceFirst removes only the first match.
                targetRemoveString = Pattern.quote(targetRemoveParam) + "&";
            }
            if (!CommonUtils.isNullOrEmpty(rawUrl)) {
                newDecodedString = rawUrl.replaceFirst(targetRemoveString, "");
                // rawUrl is updated before the abx_tracker_id step, so that step's checks see the
                // string with abx_tid already removed.
                rawUrl = newDecodedString;
            }
        } else {
            AbxLog.d("abx_tid doesn't exist", true);
        }

        if (activityIncomingUri.getQueryParameter("abx_tracker_id") != null) {

            targetRemoveParam = "abx_tracker_id" + "=" +
                    activityIncomingUri.getQueryParameter("abx_tracker_id");

            String targetRemoveString;
            // It is also the only parameter left once abx_tid is stripped.
            if (activityIncomingUri.getQuery().length() == targetRemoveParam.length()
                    || (rawUrl != null && rawUrl.endsWith("?" + targetRemoveParam))) {
                targetRemoveString = "\\?" + Pattern.quote(targetRemoveParam);
            }
            else if (rawUrl != null &&
                    rawUrl.length() - targetRemoveParam.length() == rawUrl.indexOf(targetRemoveParam)) {
                // Same length-and-position test as for abx_tid, now run against the
                // already-shortened rawUrl.
                targetRemoveString = "&" + Pattern.quote(targetRemoveParam);
            }
            else {
                targetRemoveString = Pattern.quote(targetRemoveParam) + "&";
            }
            if (!CommonUtils.isNullOrEmpty(rawUrl)) {
                newDecodedString = rawUrl.replaceFirst(targetRemoveString, "");
                rawUrl = newDecodedString;
            }
        }
        else {
            AbxLog.d("abx_tracker_id doesn't exist", true);
        }

        // mark selvedex app links as used
        final String currentAppkey = dataRegistry.getString(DataKey.STRING_APPKEY, null);
        // The host test runs on the parsed URI, not on rawUrl. The flag is appended only when
        // rawUrl still has text, because the Uri builder needs something to extend.
        if (isSelvedexUrl(activityIncomingUri, currentAppkey) && !CommonUtils.isNullOrEmpty(rawUrl)){
            if (activityIncomingUri.getQueryParameter("is_used_abx_applink") == null) {
                // Uri.Builder encodes the new pair and adds '?' or '&' as needed. Skipping links
                // that already carry the flag stops a link processed twice from getting it twice.
                rawUrl = Uri.parse(rawUrl).buildUpon().appendQueryParameter("is_used_abx_applink", "true").build().toString();
            }
        }

        // tid 나 tracker id 가 없을때만 에러 처리 하도록
        if (activityIncomingUri.getQueryParameter("abx_tid") == null &&
                activityIncomingUri.getQueryParameter("abx_tracker_id") == null &&
                !isSelvedexUrl(activityIncomingUri, currentAppkey)) {
            AbxLog.e("Check Selvedex Parameters :: There is no Deeplink information in Activity!", true);
        } else {
            // The Intent's data is replaced only when at least one Selvedex marker was found;
            // otherwise the Intent keeps its original, undecoded data.
            newAbxUri = Uri.parse(rawUrl);
            activity.getIntent().setData(newAbxUri);
        }
    }

    /**
     * Runs the same removal and tagging steps as stripAbxParamsFromIntent, but on a given Uri, and
     * returns the result instead of changing an Intent.
     */
    public static Uri stripAbxParams(final Uri inputUri, final DataRegistry dataRegistry) {
        Uri activityIncomingUri = Uri.parse(Uri.decode(inputUri.toString()));

        if (activityIncomingUri.toString().indexOf('#') != -1) {
            activityIncomingUri = Uri.parse(activityIncomingUri.toString().replaceAll("\\#", "%23"));
        }

        String newDecodedString = null;
        Uri newAbxUri = null;

        // Unlike the Intent version, the result is never null here; every path returns a parse of
        // this decoded string, changed or not.
        String rawUrl = Uri.decode(inputUri.toString());

        if (activityIncomingUri == null || !activityIncomingUri.isHierarchical()) {
            // A non-hierarchical URI, such as mailto:x, is returned decoded but otherwise
            // untouched, because its query parameters cannot be read.
            return Uri.parse(rawUrl);
        }

        String targetRemoveParam;

        if (activityIncomingUri.getQueryParameter("abx_tid") != null) {
            targetRemoveParam = "abx_tid" + "=" +
                    activityIncomingUri.getQueryParameter("abx_tid");

            String targetRemoveString;
            if (activityIncomingUri.getQuery().length() == targetRemoveParam.length()) {
                targetRemoveString = "\\?" + Pattern.quote(targetRemoveParam);
            }
            else if (rawUrl != null &&
                    rawUrl.length() - targetRemoveParam.length() == rawUrl.indexOf(targetRemoveParam)) {
                targetRemoveString = "&" + Pattern.quote(targetRemoveParam);
            }
            else {
                targetRemoveString = Pattern.quote(targetRemoveParam) + "&";
            }
            if (!CommonUtils.isNullOrEmpty(rawUrl)) {
                newDecodedString = rawUrl.replaceFirst(targetRemoveString, "");
                rawUrl = newDecodedString;
            }
        } else {
            AbxLog.d("abx_tid doesn't exist", true);
        }

        if (activityIncomingUri.getQueryParameter("abx_tracker_id") != null) {

            targetRemoveParam = "abx_tracker_id" + "=" +
                    activityIncomingUri.getQueryParameter("abx_tracker_id");

            String targetRemoveString;
            // It is also the only parameter left once abx_tid is stripped.
            if (activityIncomingUri.getQuery().length() == targetRemoveParam.length()
                    || (rawUrl != null && rawUrl.endsWith("?" + targetRemoveParam))) {
                targetRemoveString = "\\?" + Pattern.quote(targetRemoveParam);
            }
            else if (rawUrl != null &&
                    rawUrl.length() - targetRemoveParam.length() == rawUrl.indexOf(targetRemoveParam)) {
                targetRemoveString = "&" + Pattern.quote(targetRemoveParam);
            }
            else {
                targetRemoveString = Pattern.quote(targetRemoveParam) + "&";
            }
            if (!CommonUtils.isNullOrEmpty(rawUrl)) {
                newDecodedString = rawUrl.replaceFirst(targetRemoveString, "");
                rawUrl = newDecodedString;
            }
        }
        else {
            AbxLog.d("abx_tracker_id doesn't exist", true);
        }

        // mark selvedex app links as used
        final String currentAppkey = dataRegistry.getString(DataKey.STRING_APPKEY, null);
        if (isSelvedexUrl(activityIncomingUri, currentAppkey) && !CommonUtils.isNullOrEmpty(rawUrl)){
            if (activityIncomingUri.getQueryParameter("is_used_abx_applink") == null) {
                // Adds the same is_used_abx_applink=true flag that the Intent version adds, under
                // the same appkey host and missing-flag checks.
                rawUrl = Uri.parse(rawUrl).buildUpon().appendQueryParameter("is_used_abx_applink", "true").build().toString();
            }
        }

        // tid 나 tracker id 가 없을때만 에러 처리 하도록
        if (activityIncomingUri.getQueryParameter("abx_tid") == null &&
                activityIncomingUri.getQueryParameter("abx_tracker_id") == null &&
                !isSelvedexUrl(activityIncomingUri, currentAppkey)) {
            AbxLog.e("Check Selvedex Parameters :: There is no Deeplink information in Activity!", true);
            // With no markers, rawUrl was never edited, so this returns the decoded input after
            // logging.
            return Uri.parse(rawUrl);
        } else {
            newAbxUri = Uri.parse(rawUrl);
            return newAbxUri;
        }
    }

    /**
     * Builds a map of the decoded payload plus the abx_tid and abx_tracker_id values. A
     * non-hierarchical input gives an empty, mutable map.
     */
    public static Map<String, Object> extractDeeplinkParams(final String inputUri) {
        Uri activityIncomingUri = Uri.parse(Uri.decode(inputUri));

        if (activityIncomingUri != null && activityIncomingUri.isHierarchical()) {
            if (activityIncomingUri.toString().contains("#")) {
                activityIncomingUri = Uri.parse(activityIncomingUri.toString().replaceAll("\\#", "%32"));
            }
            final Map<String, Object> params = new HashMap<>();
            final String deepLinkPayload = activityIncomingUri.toString();
            // The payload is stored on every hierarchical path, so the map has at least one entry
            // whenever the URI is hierarchical.
            params.put("abx:deeplink_payload", deepLinkPayload);
            final String deepLinkAdkey = activityIncomingUri.getQueryParameter("abx_tid");
            final String deepLinkTracker = activityIncomingUri.getQueryParameter("abx_tracker_id");
            // Keys for absent or empty values are left out instead of being stored as null or an
            // empty string.
            if (!CommonUtils.isNullOrEmpty(deepLinkAdkey)) {
                params.put("abx:deeplink_adkey", deepLinkAdkey);
            }
            if (!CommonUtils.isNullOrEmpty(deepLinkTracker)) {
                params.put("abx:abx_tracker_id", deepLinkTracker);
            }
            return params;
        } else {
            AbxLog.e("ERROR :: Uri is null or parameter doesn't exist in ...", true);
        }
        return new HashMap<>();
    }

    /**
     * True when the Activity's Intent data carries abx_tid, abx_tracker_id, or an app-link host
     * built from the stored appkey. Unlike the strip methods, it reads the data without decoding
     * it first.
     */
    public static boolean hasAbxDeeplink(final Activity activity, final DataRegistry dataRegistry) {
        if (activity == null || activity.getIntent() == null || activity.getIntent().getData() == null) {
            return false;
        }
        final Uri data = activity.getIntent().getData();

        // The hierarchical check guards getQueryParameter, which throws on opaque URIs.
        if (data != null && data.isHierarchical()) {
            final String currentAppkey = dataRegistry.getString(DataKey.STRING_APPKEY, null);
            return data.getQueryParameter("abx_tid") != null ||
                    data.getQueryParameter("abx_tracker_id") != null ||
                    isSelvedexUrl(data, currentAppkey);
        }

        return false;
    }

    /**
     * Same test as the Activity overload, applied directly to an Intent, for callers that have an
     * Intent but no Activity.
     */
    public static boolean hasAbxDeeplink(final Intent intent, final DataRegistry dataRegistry) {
        if (intent == null || intent.getData() == null) {
            return false;
        }
        final Uri data = intent.getData();

        if (data != null && data.isHierarchical()) {
            final String currentAppkey = dataRegistry.getString(DataKey.STRING_APPKEY, null);
            return data.getQueryParameter("abx_tid") != null ||
                    data.getQueryParameter("abx_tracker_id") != null ||
                    isSelvedexUrl(data, currentAppkey);
        }

        return false;
    }

    public static boolean isSelvedexUrl(final Uri data, final String currentAppkey) {
        return data.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + currentAppkey.toLowerCase(Locale.ENGLISH) + ".adtouch.selvedex.io") ||
                data.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + currentAppkey.toLowerCase(Locale.ENGLISH) + ".adtouch-stage.selvedex.io") ||
                data.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + currentAppkey.toLowerCase(Locale.ENGLISH) + ".adtouch-qa.selvedex.io") ||
                data.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + currentAppkey.toLowerCase(Locale.ENGLISH) + ".ap2.adtouch.dfinery.io") ||
                data.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + currentAppkey.toLowerCase(Locale.ENGLISH) + ".ap2.adtouch-stage.dfinery.io") ||
                data.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + currentAppkey.toLowerCase(Locale.ENGLISH) + ".ap2.adtouch-qa.dfinery.io") ||
                data.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + currentAppkey.toLowerCase(Locale.ENGLISH) + ".ap1.adtouch.dfinery.io") ||
                data.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + currentAppkey.toLowerCase(Locale.ENGLISH) + ".ap1.adtouch-stage.dfinery.io") ||
                data.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + currentAppkey.toLowerCase(Locale.ENGLISH) + ".ap1.adtouch-qa.dfinery.io");
    }

    /**
     * Maps the stored stop flag and its server-sync flag onto a SyncRequest. A null registry, or a
     * stop flag that was never stored, gives NORMAL.
     */
    public static SyncRequest getDrState(final DataRegistry dataRegistry) {

        if (dataRegistry == null) {
            AbxLog.d("DRSTATE :: Cannot get DRState before initialized!", true);
            return SyncRequest.NORMAL;
        } else {
            final Boolean isSdkStopped = dataRegistry.getBooleanOrNull(DataKey.BOOLEAN_IS_SDK_STOPPED);

            // getBooleanOrNull separates "never set" from false. Only the never-set case means
            // NORMAL; a stored false still goes through the table below.
            if (isSdkStopped == null) {
                return SyncRequest.NORMAL;
            } else {
                final boolean serverSdkStopped = dataRegistry.getBooleanOr(DataKey.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC, false);
                final int serverSyncedInt = serverSdkStopped ? 1 : 0;
                final int currentStopState = isSdkStopped ? 1 : 0;

                // index = stopped * 2 + synced, always 0 to 3. Example: stopped true and server
                // synced false gives 1 * 2 + 0 = 2, which is DELETE_NOT_SYNCED; both false gives
                // 0, which is INIT_RESTART_SYNCED.
                final int index = (currentStopState * 2) + serverSyncedInt;
                final SyncRequest sdkStoppedState;
                switch (index) {
                    case 1:
                        sdkStoppedState = SyncRequest.INIT_RESTART_NOT_SYNCED;
                        break;
                    case 2:
                        sdkStoppedState = SyncRequest.DELETE_NOT_SYNCED;
                        break;
                    case 3:
                        sdkStoppedState = SyncRequest.DELETE_SYNCED;
                        break;
                    case 0:
                        sdkStoppedState = SyncRequest.INIT_RESTART_SYNCED;
                        break;
                    default:
                        sdkStoppedState = SyncRequest.NORMAL;
                }

                return sdkStoppedState;
            }
        }
    }

    /**
     * Writes one debug line describing the state returned by getDrState, and changes nothing.
     */
    public static void logSdkStoppedState(final DataRegistry dataRegistry) {
        switch (getDrState(dataRegistry)) {
            case INIT_RESTART_NOT_SYNCED:
                AbxLog.d("SDK STOPPED STATE :: SDK restarted by user, but not synced!", true);
                break;
            case INIT_RESTART_SYNCED:
                AbxLog.d("SDK STOPPED STATE :: SDK restarted by user, also  synced!", true);
                break;
            case DELETE_NOT_SYNCED:
                AbxLog.d("SDK STOPPED STATE :: Deleting user data requested, but not synced!", true);
                break;
            case DELETE_SYNCED:
                AbxLog.d("SDK STOPPED STATE :: Deleting user data requested, also synced!", true);
                break;
            case NORMAL:
                AbxLog.d("SDK STOPPED STATE :: normal state!", true);
                break;
            default:
                AbxLog.d("SDK STOPPED STATE :: normal state!", true);
        }
    }


    /**
     * Returns true when forget-me is set, when the stop state is either DELETE value, or when the
     * pause flag is 1. A null registry means not disabled. Calling this can run action as a side
     * effect, through handleGdprForgetMe.
     */
    public static boolean isSdkDisabled(final DataRegistry dataRegistry, final Runnable action) {
        if (dataRegistry == null) {
            return false;
        }

        // Forget-me is checked first. When it is set, the stop-state and pause checks are skipped
        // and the method reports disabled.
        if (!handleGdprForgetMe(dataRegistry, action)) {
            final SyncRequest drState = getDrState(dataRegistry);
            // drState가 NORMAL 상태인데, isSelveDexPaused가 true 인 경우 액션 중단 필요.
            if (drState != SyncRequest.DELETE_NOT_SYNCED && drState != SyncRequest.DELETE_SYNCED && !isSelvedexPaused(dataRegistry)) {
                // Reached only with no forget-me, no delete state and no pause. Both INIT_RESTART
                // states count as enabled here.
                return false;
            }
        }

        AbxLog.d("Selvedex Disabled : true", true);
        return true;
    }

    /**
     * A forget-me value of exactly 1 means the request is active; a missing value reads as 0, and
     * any other number is treated as off. While the server has not confirmed it, action runs on
     * every call, so action must tolerate repeated calls.
     */
    public static boolean handleGdprForgetMe(final DataRegistry dataRegistry, final Runnable action) {
        if (dataRegistry == null) {
            return false;
        }

        final boolean isForgetMe = dataRegistry.getLongOr(DataKey.LONG_GDPR_FORGETME, 0L) == 1L;
        if (isForgetMe) {
            if (!isGdprForgetMeSynced(dataRegistry)) {
                action.run();
            }
            // Returns true whether or not the sync happened, so callers treat forget-me as
            // disabling as soon as it is stored.
            return true;
        }
        return false;
    }

    /**
     * True only when the server-sync marker is stored as exactly 1; a missing value reads as 0.
     */
    public static boolean isGdprForgetMeSynced(final DataRegistry dataRegistry) {
        if (dataRegistry == null) {
            return false;
        }

        return dataRegistry.getLongOr(DataKey.LONG_GDPR_FORGETME_SERVER_SYNC, 0L) == 1L;
    }

    /**
     * Reads the remote pause setting; only the value 1 means paused, and a missing key reads as 0.
     */
    public static boolean isSelvedexPaused(final DataRegistry dataRegistry) {
        if (dataRegistry == null) {
            return false;
        }

        return dataRegistry.getLongOr(DataKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, 0L) == 1L;
    }

    /**
     * Same 1-means-on rule as isSelvedexPaused, applied to the all-stop setting.
     */
    public static boolean isSelvedexAllStopped(final DataRegistry dataRegistry) {
        if (dataRegistry == null) {
            return false;
        }

        return dataRegistry.getLongOr(DataKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, 0L) == 1L;
    }

    /**
     * Parses a UTC timestamp, trying a pattern with milliseconds and then one without. Returns
     * epoch milliseconds, or 0 when neither pattern parses.
     */
    public static long parseStartTime(final String startTimeString) {
        final Locale locale = Locale.US;
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", locale);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        final SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", locale);
        sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date parsedDate;
        try {
            // The millisecond pattern is tried first. A string with no fraction fails here at the
            // missing '.', and the seconds-only pattern then handles it.
            parsedDate = sdf.parse(startTimeString);
        } catch (ParseException e) {
            try {
                parsedDate = sdf2.parse(startTimeString);
            } catch (ParseException e2) {
                AbxLog.w("getStartDateTimeLong: parse Error", true);
                return 0L;
            }
        }

        if (parsedDate != null) {
            return parsedDate.getTime();
        }

        return 0L;
    }

    /**
     * Same two-pattern UTC parse as parseStartTime, but with different results for problems: null
     * or the literal text "null" gives 0, and an unparseable string gives -1, so callers can tell
     * a missing end from a malformed one.
     */
    public static long parseEndTime(final String endTimeString) {
        if (endTimeString == null || endTimeString.equals("null")) {
            return 0L;
        }

        final Locale locale = Locale.US;

        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", locale);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        final SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", locale);
        sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date parsedDate;
        try {
            parsedDate = sdf.parse(endTimeString);
        } catch (ParseException e) {
            try {
                parsedDate = sdf2.parse(endTimeString);
            } catch (ParseException e2) {
                AbxLog.w("getEndDateTimeLong: parse Error", true);
                // Returns -1 rather than 0 here, unlike parseStartTime, which returns 0 on
                // failure.
                return -1L;
            }
        }

        if (parsedDate != null) {
            return parsedDate.getTime();
        }

        return 0L;
    }
}
