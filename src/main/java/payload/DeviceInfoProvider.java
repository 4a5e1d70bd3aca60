/*
 * Produces the RequestCommon block that outgoing requests share. After asking DeviceInfoCollector
 * to refresh, it reads identifiers, device attributes and app metadata from the DataRegistry. It
 * adds a live notification check and stamps the block with the current UTC time.
 * isNotificationEnabled also pushes its result to every observer of the BooleanNotifier singleton,
 * so each build call notifies them. getQaGaid lets a manifest meta-data value replace the stored
 * GAID.
 */
package payload;

import app.selvedex.repository.DataRegistry;
import app.event.DeviceInfoCollector;
import app.tracking.BooleanNotifier;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import data.DataKey;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.model.DeviceInfo;
import io.selvedex.sdk.domain.model.RequestCommon;
import io.selvedex.sdk.domain.model.UserIdentity;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;

public class DeviceInfoProvider {
    public DataRegistry store;
    public Context context;
    public DeviceInfoCollector deviceInfoCollector;

    public DeviceInfoProvider(DataRegistry store, Context context, DeviceInfoCollector deviceInfoCollector){
        this.store = store;
        this.context = context;
        this.deviceInfoCollector = deviceInfoCollector;
    }

    public RequestCommon build() {
        // The refresh runs before the reads below so they see the newly collected values.
        deviceInfoCollector.collectDeviceInfo();
        UserIdentity userIdentity;
        DeviceInfo deviceInfo;

        RequestCommon requestCommon;

        final String adid = store.getString(DataKey.STRING_ADID, null);
        // An SelvedexQaGaid manifest meta-data value overrides the stored GAID. When present, the
        // manifest is read twice.
        final String gaid = (getQaGaid(context) != null) ? getQaGaid(context) : store.getString(DataKey.STRING_GAID, null);
        final String uuid = store.getString(DataKey.STRING_UUID, null);
        final String idfa = store.getString(DataKey.STRING_IDFA, null);
        final String idfv = store.getString(DataKey.STRING_IDFV, null);
        final String igaw_id = store.getString(DataKey.STRING_IGAW_ID, null);
        final boolean ad_id_opt_out = store.getBooleanOr(DataKey.BOOLEAN_AD_ID_OPT_OUT, false);
        final String dev_id = store.getString(DataKey.STRING_DEVICE_ID, null);
        final String regi_id = store.getString(DataKey.STRING_REGISTRATION_ID, null);
        final boolean isPushAllow = store.getBooleanOr(DataKey.BOOLEAN_IS_PUSH_ENABLE, false);
        // Computed live instead of read from the registry; as a side effect the observers are
        // notified.
        final boolean isNotifyEnable = isNotificationEnabled(context);
        final String os_version = store.getString(DataKey.STRING_OS, null);
        final String dev_model = store.getString(DataKey.STRING_MODEL, null);
        final String dev_brand = store.getString(DataKey.STRING_VENDOR, null);
        final String resolution = store.getString(DataKey.STRING_RESOLUTION, null);
        final String platform = store.getString(DataKey.STRING_PLATFORM, null);
        final String carrier = store.getString(DataKey.STRING_CARRIER, null);
        // Missing int keys read as 0 and missing booleans as false, so absent data cannot be told
        // apart from a real zero or false.
        final int time_type = store.getInt(DataKey.INT_DEVICE_TIME_TYPE, 0);
        final boolean isWifiOnly = store.getBooleanOr(DataKey.BOOLEAN_IS_WIFI_ONLY, false);
        final boolean isPortrait = store.getBooleanOr(DataKey.BOOLEAN_IS_PORTRAIT, false);
        final String Network = store.getString(DataKey.STRING_NETWORK, null);
        final String Lang = store.getString(DataKey.STRING_LANGUAGE, null);
        final String Country = store.getString(DataKey.STRING_COUNTRY, null);
        final int timezoneOffset = store.getInt(DataKey.INT_TIME_ZONE_OFFSET, 0);
        final int battery_level = store.getInt(DataKey.INT_BATT_L, 0);
        final boolean batteryIsCharging = store.getBooleanOr(DataKey.BOOLEAN_BATT_C, false);

        final String package_name = store.getString(DataKey.STRING_PACKAGE_NAME, null);
        final String app_key = store.getString(DataKey.STRING_APPKEY, null);
        final String api_version = store.getString(DataKey.STRING_API_VERSION, null);
        final String sdk_version = store.getString(DataKey.STRING_SDK_VERSION, null);
        final String app_store_type = store.getString(DataKey.STRING_INSTALLER, null);
        final String app_version = store.getString(DataKey.STRING_APP_VERSION, null);
        final String build_id = store.getString(DataKey.STRING_BUILD_ID, null);

        userIdentity = new UserIdentity(
                adid,
                gaid,
                uuid,
                idfa,
                idfv,
                igaw_id,
                ad_id_opt_out,
                dev_id,
                regi_id,
                isPushAllow,
                isNotifyEnable);


        deviceInfo = new DeviceInfo(os_version, dev_model, dev_brand, resolution,
                platform, carrier, timezoneOffset, time_type, isWifiOnly, isPortrait, Network, Lang,
                Country,  battery_level,batteryIsCharging);

        // The timestamp is taken when the block is built, not when any event occurred.
        requestCommon = new RequestCommon(CommonUtils.getCurrentUTCInDBFormat(), userIdentity, deviceInfo,
                package_name, app_key, api_version, sdk_version, app_store_type, app_version, build_id);
        return requestCommon;
    }


    /**
     * Decides notification state by API level. From O, the app-wide switch must be on, and the
     * push channel must be too when it exists. On N only the app-wide switch counts, and below N
     * the result is true. Example: on O with notifications on but the channel at IMPORTANCE_NONE,
     * the result is false.
     */
    public final boolean isNotificationEnabled(Context context){
        int androidVersionCode = android.os.Build.VERSION.SDK_INT;
        // On an exception the value held at that moment is returned, which is this initial true if
        // the failure comes before any assignment.
        boolean isNotificationEnabled = true;

        try {
            if (androidVersionCode >= android.os.Build.VERSION_CODES.O) {
                // this is for android Oreo and above

                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // If this channel does not exist, the app-wide switch alone decides.
                NotificationChannel mChannel_C = mNotificationManager.getNotificationChannel("com.igaworks.v2.core.pushservice");

                boolean areNotificationsEnable = mNotificationManager.areNotificationsEnabled();
                boolean isPushChannelEnable = false;

                if (mChannel_C != null){
                        // Any importance other than IMPORTANCE_NONE counts as an enabled channel.
                        isPushChannelEnable = (mChannel_C.getImportance() == NotificationManager.IMPORTANCE_NONE) ? false : true;
                        isNotificationEnabled = (areNotificationsEnable == true && isPushChannelEnable == true) ? true : false;
                } else {
                        isNotificationEnabled = areNotificationsEnable;
                }

            } else if (androidVersionCode >= android.os.Build.VERSION_CODES.N) {
                // android N
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // areNotificationsEnabled exists on NotificationManager from API 24, which is why
                // this branch starts at N.
                isNotificationEnabled = mNotificationManager.areNotificationsEnabled();

            } else {
                // this is for under android N
                isNotificationEnabled = true;
            }

            // notify every registered observer of the current state
            BooleanNotifier notifier = BooleanNotifier.Holder.INSTANCE;
            // Boxed once, so every observer receives the same Boolean instance.
            Boolean enabled = isNotificationEnabled;
            for (IObserver observer : notifier.observers) {
                observer.update(enabled);
            }

            return isNotificationEnabled;
        } catch (Exception e){
            // An exception thrown by an observer also lands here, after earlier observers were
            // already updated.
            AbxLog.e("ERROR :: Can't get NotificationManagerCompat... please check your project library :: Msg : " + e.getMessage(), false);
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return isNotificationEnabled;
        }
    }

    /**
     * Returns null when the package lookup fails or when the app has no meta-data bundle, through
     * the generic catch. It also returns null when the key is absent.
     */
    public final String getQaGaid(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            return bundle.getString("SelvedexQaGaid");

        } catch (PackageManager.NameNotFoundException e) {
            return null;
        } catch (Exception exp){
        }

        return null;
    }

}
