/*
 * Gathers device, operating-system, carrier and app-package facts and writes each into the
 * inherited configStore as a DataItem that names this class as provider, with priority 5 and the
 * persistent flag set. collect() runs these writes in a fixed order. The carrier and app-version
 * lookups are wrapped so that a failure there stores null instead of aborting collect(). The UUID
 * entry is written only when the store holds none, so the identifier stays stable across later
 * runs.
 */
package app.event;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import app.selvedex.repository.DataRegistry;
import app.sdk.session.ProviderInitListener;
import data.DataItem;
import data.DataKey;
import io.selvedex.sdk.component.AbxLog;

import java.util.Arrays;
import java.util.UUID;

public class CollectorTask extends BaseEventTracker {
    /**
     * Supplies the content resolver, package manager and telephony service that collect() reads,
     * so it must be set before collect() runs.
     */
    public Context mContext;

    public CollectorTask(DataRegistry registry, Context context) {
        super(registry);
        this.mContext = context;
    }

    @Override
    public void collect() {
        // The IDFA and IDFV keys are written explicitly with a null value rather than left out.
        configStore.update(new DataItem(DataKey.STRING_IDFA, null, 5, CollectorTask.class.getName(), true));
        configStore.update(new DataItem(DataKey.STRING_IDFV, null, 5, CollectorTask.class.getName(), true));
        configStore.update(new DataItem(DataKey.STRING_DEVICE_ID, Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID), 5, CollectorTask.class.getName(), true));
        configStore.update(new DataItem(DataKey.STRING_OS, Build.VERSION.RELEASE, 5, CollectorTask.class.getName(), true));
        configStore.update(new DataItem(DataKey.STRING_MODEL, Build.MODEL, 5, CollectorTask.class.getName(), true));
        configStore.update(new DataItem(DataKey.STRING_VENDOR, Build.MANUFACTURER, 5, CollectorTask.class.getName(), true));
        configStore.update(new DataItem(DataKey.STRING_PLATFORM, "and", 5, CollectorTask.class.getName(), true));
        // Wi-Fi-only is the negation of the telephony feature, so a device without
        // FEATURE_TELEPHONY stores true.
        trackBoolean(DataKey.BOOLEAN_IS_WIFI_ONLY, !(mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)), 5, true);
        String carrier;
        // Any exception here, including a NullPointerException when no telephony service is
        // returned, is logged and leaves carrier null.
        try {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            carrier = tm.getNetworkOperatorName();
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            carrier = null;
        }
        configStore.update(new DataItem(DataKey.STRING_CARRIER, carrier, 5, CollectorTask.class.getName(), true));
        configStore.update(new DataItem(DataKey.STRING_PACKAGE_NAME, mContext.getPackageName(), 5, CollectorTask.class.getName(), true));
        configStore.update(new DataItem(DataKey.STRING_API_VERSION, "6.0.0", 5, CollectorTask.class.getName(), true));
        configStore.update(new DataItem(DataKey.STRING_SDK_VERSION, "2.3.0.1", 5, CollectorTask.class.getName(), true));
        // When no installer is recorded, the entry stores an empty string, unlike the null stored
        // for a failed carrier or version lookup.
        String installer = mContext.getPackageManager().getInstallerPackageName(mContext.getPackageName());
        if (installer == null) {
            installer = "";
        }
        configStore.update(new DataItem(DataKey.STRING_INSTALLER, installer, 5, CollectorTask.class.getName(), true));
        String appVersion;
        try {
            // Flags of 0 ask for basic package info, which is enough for versionName, and a
            // missing package is logged and stores null.
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            appVersion = null;
        }
        configStore.update(new DataItem(DataKey.STRING_APP_VERSION, appVersion, 5, CollectorTask.class.getName(), true));
        configStore.update(new DataItem(DataKey.STRING_BUILD_ID, Build.ID, 5, CollectorTask.class.getName(), true));

        // A UUID is generated only once and kept afterwards
        if (configStore.getString(DataKey.STRING_UUID, (String) null) == null) {
            configStore.update(new DataItem(DataKey.STRING_UUID, UUID.randomUUID().toString(), 5, CollectorTask.class.getName(), true));
        }
    }

    @Override
    public void onSyncRequest(InitListener listener) {
        ((ProviderInitListener) listener).onInitialized();
    }
}
