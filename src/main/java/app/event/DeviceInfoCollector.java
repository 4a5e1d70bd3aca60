/*
 * Gathers device and environment facts on Android and writes each one into the DataRegistry
 * inherited from BaseEventTracker, all at priority 5. collectDeviceInfo does the whole pass in a
 * fixed order: advertising id and derived identifiers, screen resolution and orientation, network
 * type, battery level and charging, language, country, time zone offset and the automatic-time
 * setting. Advertising-related values, country, time zone and time setting are stored persistent,
 * the rest not. When the advertising id differs from the stored one it also builds an
 * "adid_changed" EventRecord and hands it to each registered observer; collect and onSyncRequest
 * both run this pass.
 */
package app.event;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import app.selvedex.repository.DataRegistry;
import app.deeplink.DeeplinkUtils;
import app.sdk.session.ProviderInitListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import data.DataItem;
import data.DataKey;
import event.EventRecord;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DeviceInfoCollector extends BaseEventTracker {

    public Context context;

    /**
     * Receivers of the adid_changed event; collectDeviceInfo calls each one in list order on the
     * calling thread.
     */
    public List<IObserver<EventRecord>> observers = new ArrayList<>();

    public DeviceInfoCollector(DataRegistry dataRegistry, Context context) {
        super(dataRegistry);
        this.context = context;
    }

    /**
     * Runs synchronously; AdvertisingIdClient.getAdvertisingIdInfo is a blocking call that must
     * not run on the main thread, and any exception it throws is logged while collection goes on
     * with the fallbacks below.
     */
    public void collectDeviceInfo() {
        AdvertisingIdClient.Info adInfo = null;
        AdvertisingIdInfo advertisingIdInfo = null;
        try {
            // collect advertising id
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Exception e) {
            AbxLog.w(Arrays.toString(e.getStackTrace()), true);
        }
        // Sources are tried in order: the Google client's id if non-empty, then on Amazon devices
        // the system secure settings, otherwise no id with ad tracking treated as limited.
        if (adInfo != null && !CommonUtils.isNullOrEmpty(adInfo.getId())) {
            advertisingIdInfo = new AdvertisingIdInfo(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
        } else if ("Amazon".equals(Build.MANUFACTURER)) {
            ContentResolver cr = context.getContentResolver();
            String advertisingId = Settings.Secure.getString(cr, "advertising_id");
            // Limited tracking counts as on only when the setting equals 1; an absent setting
            // reads as 0.
            boolean limitAdTrackingEnabled = Settings.Secure.getInt(cr, "limit_ad_tracking", 0) == 1;
            advertisingIdInfo = new AdvertisingIdInfo(advertisingId, limitAdTrackingEnabled);
        } else {
            advertisingIdInfo = new AdvertisingIdInfo(null, true);
        }

        String gaid = null;
        // The all-zero id is treated like a missing one, so both are stored as an empty gaid.
        if (advertisingIdInfo.advertisingId == null || advertisingIdInfo.advertisingId.equals("00000000-0000-0000-0000-000000000000")) {
            gaid = "";
        } else {
            gaid = advertisingIdInfo.advertisingId;
        }

        String prevGAID = configStore.getString(DataKey.STRING_GAID, null);
        // Must run before STRING_GAID is overwritten below, since it compares against the previous
        // stored value, in the form it is stored. No event fires when both are null.
        if ((prevGAID != null && !prevGAID.equals(gaid))
                || (prevGAID == null && advertisingIdInfo.advertisingId != null)) {
            // trigger adid changed log event
            Map<String, Object> additionalData = new HashMap<>();
            // The event carries the raw id, which may be null or the all-zero id, while the
            // comparison above used the normalized gaid; for example a stored "" and a current
            // null compare equal and fire nothing.
            additionalData.put("prev_gaid", prevGAID);
            additionalData.put("curr_gaid", advertisingIdInfo.advertisingId);
            EventRecord adidChangedLog = new EventRecord("abx", "adid_changed",
                    CommonUtils.parseValueWithDataType(additionalData, CommonUtils.FixType.PREFIX), 0L, 0L);
            for(IObserver<EventRecord> observer : observers) {
                observer.update(adidChangedLog);
            }
        }

        String prevADID = configStore.getString(DataKey.STRING_ADID, null);
        // ADID is written only while none is stored, so the first resolved value stays on later
        // runs.
        if (prevADID == null) {
            String resolvedADID = null;
            if (advertisingIdInfo.advertisingId == null || advertisingIdInfo.advertisingId
                    .equals("00000000-0000-0000-0000-000000000000")) {
                String prevUUID = configStore.getString(DataKey.STRING_UUID, null);
                if (prevUUID != null) {
                    // With no usable ad id the ADID falls back to "uuid:" plus the stored UUID, or
                    // null when no UUID is stored yet.
                    resolvedADID = "uuid:" + prevUUID;
                }
            } else {
                resolvedADID = advertisingIdInfo.advertisingId;
            }
            configStore.update(new DataItem(DataKey.STRING_ADID, resolvedADID, 5, DeviceInfoCollector.class.getName(), true));
        }

        // Written after the change check above so the next run compares against this value.
        configStore.update(new DataItem(DataKey.STRING_GAID, gaid, 5, DeviceInfoCollector.class.getName(), true));
        trackBoolean(DataKey.BOOLEAN_AD_ID_OPT_OUT, advertisingIdInfo.limitAdTracking, 5, true);

        String igawId;
        // Only a null id switches to the UUID; an all-zero id is hashed as it is. Either way the
        // result is "iga:" plus the DeeplinkUtils digest of the value with "!gaWrk" appended.
        if (advertisingIdInfo.advertisingId == null) {
            String uuid = configStore.getString(DataKey.STRING_UUID, null);
            igawId = "iga:" + DeeplinkUtils.getMD5DigestPlainText(uuid + "!gaWrk");
        } else {
            igawId = "iga:" + DeeplinkUtils.getMD5DigestPlainText(advertisingIdInfo.advertisingId + "!gaWrk");
        }
        configStore.update(new DataItem(DataKey.STRING_IGAW_ID, igawId, 5, DeviceInfoCollector.class.getName(), true));

        String resolution = null;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // When the window service is unavailable the resolution is stored as null.
        if (wm != null) {
            Point outPoint = new Point();
            wm.getDefaultDisplay().getSize(outPoint);
            // The swap keeps the portrait axis order, so a landscape 2400x1080 is stored as
            // "1080x2400".
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                resolution = outPoint.x + "x" + outPoint.y;
            } else {
                resolution = outPoint.y + "x" + outPoint.x;
            }
        }
        // Not persistent; screen values are recomputed on each pass.
        configStore.update(new DataItem(DataKey.STRING_RESOLUTION, resolution, 5, DeviceInfoCollector.class.getName(), false));

        boolean isPortrait = false;
        Configuration conf = context.getResources().getConfiguration();
        if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
            isPortrait = true;
        }
        trackBoolean(DataKey.BOOLEAN_IS_PORTRAIT, isPortrait, 5, false);
        String network = null;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            network = "unknown";
        } else {
            // Before API 23 the legacy per-type NetworkInfo state decides; connecting counts as
            // up, and mobile wins over wifi when both are up.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                try {
                    NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (mobile != null && (mobile.getState() == NetworkInfo.State.CONNECTED ||
                            mobile.getState() == NetworkInfo.State.CONNECTING)) {
                        network = "mobile";
                    } else if (wifi != null && (wifi.getState() == NetworkInfo.State.CONNECTED ||
                            wifi.getState() == NetworkInfo.State.CONNECTING)) {
                        network = "wifi";
                    } else {
                        network = "unknown";
                    }
                } catch (Exception e) {
                    AbxLog.w(Arrays.toString(e.getStackTrace()), true);
                    network = "unknown";
                }
            } else {
                // From API 23 the active network's transports decide, with wifi checked first;
                // anything else, such as ethernet or no active network, stays "unknown".
                network = "unknown";
                Network n = cm.getActiveNetwork();
                if (n != null) {
                    NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                    if (nc != null) {
                        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            network = "wifi";
                        } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            network = "mobile";
                        }
                    }
                }
            }
        }
        configStore.update(new DataItem(DataKey.STRING_NETWORK, network, 5, DeviceInfoCollector.class.getName(), false));

        //for battery level
        Intent batteryIntent = this.context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = -1;
        int scale = -1;
        if (batteryIntent != null) {
            level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }
        // The percentage is truncated toward zero, e.g. level 2 of scale 3 gives 66.
        trackInt(DataKey.INT_BATT_L, (int) (((float) level / (float) scale) * 100.0f), 5, false);

        //for battery charging
        Intent chargingIntent = this.context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = -1;
        if (chargingIntent != null) {
            plugged = chargingIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        }
        // Charging means plugged into AC or USB, or wirelessly on API 17 and later; -1 from a
        // missing intent counts as not charging.
        trackBoolean(DataKey.BOOLEAN_BATT_C, plugged == BatteryManager.BATTERY_PLUGGED_AC
                || plugged == BatteryManager.BATTERY_PLUGGED_USB
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS), 5, false);

        String language = "unknown";
        // On API 24+ the first configured locale's language is preferred; otherwise, and on any
        // failure, the default Locale is used. Both are upper-cased with Locale.US, e.g. "en"
        // becomes "EN", and "unknown" remains when both are empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                if (context != null && context.getResources() != null
                        && context.getResources().getConfiguration() != null
                        && context.getResources().getConfiguration().getLocales().size() > 0
                        && !CommonUtils.isNullOrEmpty(context.getResources()
                        .getConfiguration().getLocales().get(0).getLanguage())) {
                    language = context.getResources().getConfiguration()
                            .getLocales().get(0).getLanguage().toUpperCase(Locale.US);
                } else if (!CommonUtils.isNullOrEmpty(Locale.getDefault().getLanguage())) {
                    language = Locale.getDefault().getLanguage().toUpperCase(Locale.US);
                }
            } catch (Exception e) {
                if (!CommonUtils.isNullOrEmpty(Locale.getDefault().getLanguage())) {
                    language = Locale.getDefault().getLanguage().toUpperCase(Locale.US);
                }
            }
        } else {
            if (!CommonUtils.isNullOrEmpty(Locale.getDefault().getLanguage())) {
                language = Locale.getDefault().getLanguage().toUpperCase(Locale.US);
            }
        }
        configStore.update(new DataItem(DataKey.STRING_LANGUAGE, language, 5, DeviceInfoCollector.class.getName(), false));

        // Starts from the default locale's country; the telephony network country replaces it only
        // when the SIM is ready and the phone is not CDMA.
        String country = Locale.getDefault().getCountry();
        try {
            TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                    String telCountry = telephonyManager.getNetworkCountryIso();
                    if (!CommonUtils.isNullOrEmpty(telCountry)) {
                        country = telCountry.toUpperCase(Locale.US);
                    }
                }
            }
        } catch (Exception e) {
            //do nothing
        }
        // When the telephony lookup throws, including for a missing service, the locale country
        // from above is what gets stored.
        configStore.update(new DataItem(DataKey.STRING_COUNTRY, country, 5, DeviceInfoCollector.class.getName(), true));

        // Offset in minutes east of GMT, left at 0 when the display name cannot be parsed.
        int timezone = 0;
        try {
            TimeZone timeZone = TimeZone.getDefault();
            String timeZoneString = timeZone.getDisplayName(timeZone.inDaylightTime(new Date()), TimeZone.SHORT);
            // expected form: GMT+hh:mm
            if (!CommonUtils.isNullOrEmpty(timeZoneString) && timeZoneString.length() == 9) {
                // For "GMT+09:00" this yields "09" and "00", so 9*60+0 = 540; with '-' at index 3
                // it becomes -540.
                String[] offsetTime = timeZoneString.substring(4).split(":");
                timezone = Integer.valueOf(offsetTime[0]) * 60 + Integer.valueOf(offsetTime[1]);
                if (timeZoneString.charAt(3) != '+') {
                    timezone *= -1;
                }
            }
        } catch (AssertionError | Exception e) {
            // A malformed offset, such as a non-numeric part or a missing colon, throws and leaves
            // timezone at 0.
            AbxLog.w(Arrays.toString(e.getStackTrace()), true);
        }
        trackInt(DataKey.INT_TIME_ZONE_OFFSET, timezone, 5, true);

        int timeSetting;
        // The automatic-time flag is read from Settings.Global on API 17+ and from Settings.System
        // before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            timeSetting = android.provider.Settings.Global.getInt(context.getContentResolver(),
                    android.provider.Settings.Global.AUTO_TIME, -1);
        } else {
            timeSetting = android.provider.Settings.System.getInt(context.getContentResolver(),
                    android.provider.Settings.System.AUTO_TIME, -1);
        }
        // Maps 1 (auto on) to 1, 0 (auto off) to 2, and anything else, including the -1 unset
        // default, to 0.
        timeSetting = (timeSetting == 1) ? 1 : (timeSetting == 0) ? 2 : 0;
        trackInt(DataKey.INT_DEVICE_TIME_TYPE, timeSetting, 5, true);
    }

    @Override
    public void collect() {
        collectDeviceInfo();
    }

    /**
     * listener must also be a ProviderInitListener; it is told only after collection finishes.
     */
    @Override
    public void onSyncRequest(InitListener listener) {
        collectDeviceInfo();
        ((ProviderInitListener)listener).onInitialized();
    }

    /**
     * Pairs the resolved advertising id, possibly null, with its limit-ad-tracking flag; both
     * fields are final once built.
     */
    public static class AdvertisingIdInfo {
        public final String advertisingId;
        public final boolean limitAdTracking;

        public AdvertisingIdInfo(String advertisingId, boolean limitAdTracking) {
            this.advertisingId = advertisingId;
            this.limitAdTracking = limitAdTracking;
        }
    }
}
