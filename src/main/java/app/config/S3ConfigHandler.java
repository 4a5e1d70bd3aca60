/*
 * Keeps runtime settings read from a DataRegistry: a blocked-event list, a property size limit,
 * pause and stop flags, an ip/port string, a ping version and period, an in-app message flag and
 * per-event sampling data. loadConfig copies each stored value into a public field, substituting a
 * default where the store returns its -1 or null fallback, and then logs the results.
 * isEventBlocked matches an event against "group:name" entries, and getCodeIndex turns a JSON
 * string into a number through ConfigCodeMap. One shared instance lives in Holder.INSTANCE, and
 * its fields keep their initializer values until loadConfig runs.
 */
package app.config;

import app.selvedex.repository.DataRegistry;
import app.deeplink.DeeplinkUtils;
import data.DataKey;
import io.selvedex.sdk.component.AbxLog;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class S3ConfigHandler {
    /**
     * Null when nothing is stored; otherwise its entries are strings of the form "group:name".
     */
    public JSONArray bannedEvents;
    public int propertyMaxSize = 100;
    public String skIpPort = "12700000000104200";
    public int skPingVersion = 1;
    /**
     * Milliseconds; the initializer value 300 lasts only until loadConfig, which stores seconds
     * times 1000 and defaults to 300000.
     */
    public int skPingPeriodMs = 300;
    public boolean inAppMessageActive = false;
    public boolean selvedexPaused;
    public boolean selvedexAllStop;
    public JSONObject eventSamplings;

    public S3ConfigHandler() {
    }

    /**
     * Each key is read with a -1 or null fallback so a missing value is told apart from a stored
     * one; boolean settings become true only when the stored number is exactly 1.
     */
    public void loadConfig(DataRegistry dataStore) {
        String bannedData = dataStore.getString(DataKey.STRING_S3_CONFIG_BLOCKED_EVTLIST, (String)null);
        if (bannedData != null) {
            try {
                this.bannedEvents = new JSONArray(bannedData);
            } catch (JSONException e) {
                // On a parse failure the error is logged and bannedEvents keeps whatever it held
                // before, which is null on a first load.
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
        } else {
            // reading the code map makes sure it is initialized
            Map<String, Integer> codeMap = ConfigCodeMap.codeIndex;
            this.bannedEvents = null;
        }

        // app scan values are read but not used
        long storedPeriod = dataStore.getLongOr(DataKey.LONG_S3_CONFIG_APP_SCAN_PERIOD, -1L);
        long storedValue = dataStore.getLongOr(DataKey.LONG_S3_CONFIG_APP_SCAN_STOP, -1L);
        storedPeriod = storedValue < -1L ? -1 : (storedValue == -1L ? 0 : 1);
        storedValue = dataStore.getLongOr(DataKey.LONG_S3_CONFIG_PROPERTY_KEY_MAX, -1L);
        if (storedValue == -1L) {
            this.propertyMaxSize = 100;
        } else {
            // Any stored value other than -1 is used as is, cast to int.
            this.propertyMaxSize = (int)storedValue;
        }

        storedValue = dataStore.getLongOr(DataKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, -1L);
        if (storedValue == -1L) {
            this.selvedexPaused = false;
        } else {
            this.selvedexPaused = storedValue == 1L;
        }

        storedValue = dataStore.getLongOr(DataKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, -1L);
        if (storedValue == -1L) {
            this.selvedexAllStop = false;
        } else {
            this.selvedexAllStop = storedValue == 1L;
        }

        // All-stop implies pause, so code that checks only selvedexPaused also halts when all-stop
        // is set.
        if (this.selvedexAllStop) {
            this.selvedexPaused = true;
        }

        String ipPort = dataStore.getString(DataKey.STRING_S3_CONFIG_SK_IP_PORT, (String)null);
        if (ipPort != null) {
            this.skIpPort = ipPort;
        } else {
            this.skIpPort = "12700000000104200";
        }

        // Read as an int and widened so the same -1 check applies.
        storedValue = (long)dataStore.getInt(DataKey.INT_S3_CONFIG_SK_PING_VERSION, -1);
        if (storedValue == -1L) {
            this.skPingVersion = 1;
        } else {
            this.skPingVersion = (int)storedValue;
        }

        storedPeriod = (long)dataStore.getInt(DataKey.INT_S3_CONFIG_SK_PING_PERIOD_SECOND, -1);
        if (storedPeriod == -1L) {
            this.skPingPeriodMs = 300000;
        } else {
            // The store holds seconds; for example a stored 60 becomes 60000 ms.
            this.skPingPeriodMs = (int)storedPeriod * 1000;
        }

        storedValue = dataStore.getLongOr(DataKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L);
        if (storedValue == -1L) {
            this.inAppMessageActive = false;
        } else {
            this.inAppMessageActive = storedValue == 1L;
        }

        // When nothing readable is stored this is an empty object rather than null.
        String stored = dataStore.getString(DataKey.STRING_S3_CONFIG_EVENT_SAMPLING_DATA, (String)null);
        if (stored != null) {
            try {
                this.eventSamplings = new JSONObject(stored);
            } catch (JSONException e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                this.eventSamplings = new JSONObject();
            }
        } else {
            this.eventSamplings = new JSONObject();
        }

        AbxLog.d("Initialized default value - selvedex pause       : " + this.selvedexPaused, true);
        AbxLog.d("Initialized default value - banned event list  : " + this.bannedEvents, true);
        AbxLog.d("Initialized default value - property max size  : " + this.propertyMaxSize, true);
        AbxLog.d("Initialized default value - selvedex all stop    : " + this.selvedexAllStop, true);
        AbxLog.d("Initialized default value - sk ip port         : " + this.skIpPort, true);
        AbxLog.d("Initialized default value - sk ping version    : " + this.skPingVersion, true);
        // Divided back to seconds for the log line only.
        AbxLog.d("Initialized default value - sk ping period sec : " + this.skPingPeriodMs / 1000, true);
        AbxLog.d("Initialized default value - inAppMessage active : " + this.inAppMessageActive, true);
        AbxLog.d("Initialized default value - eventSamplings : " + this.eventSamplings.toString(), true);
    }

    /**
     * Returns true only when an entry's prefix equals group and its name equals eventName; for
     * example "custom:purchase" blocks ("purchase", "custom") but not ("purchase", "abx"). A null
     * or empty list returns false.
     */
    public boolean isEventBlocked(String eventName, String group) {
        if (this.bannedEvents != null && this.bannedEvents.length() != 0) {
            for(int i = 0; i < this.bannedEvents.length(); ++i) {
                try {
                    String mainKey = this.bannedEvents.getString(i);
                    String[] splitKey = mainKey.split(":");
                    // Entries without exactly one colon, such as "abx" or "abx:a:b", never match.
                    if (splitKey.length == 2) {
                        // The prefix must equal group exactly, so a custom entry never blocks an
                        // abx event of the same name.
                        if (splitKey[0].equals("abx") || splitKey[0].equals("custom")) {
                            if (group.equals("custom") && splitKey[0].equals("custom")) {
                                if (splitKey[1].equals(eventName)) {
                                    AbxLog.d("S3ConfigHandler :: custom event is blocked ! : " + eventName, true);
                                    return true;
                                }
                            } else if (group.equals("abx") && splitKey[0].equals("abx")) {
                                if (splitKey[1].equals(eventName)) {
                                    AbxLog.d("S3ConfigHandler :: ABX event is blocked ! : " + eventName, true);
                                    return true;
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A bad entry is logged and skipped, and the scan goes on with the next one.
                    AbxLog.d("Blocked Event Exception " + e.getMessage(), true);
                    AbxLog.d(Arrays.toString(e.getStackTrace()), true);
                }
            }
        }

        return false;
    }

    /**
     * Returns -1 when the key is absent, when the hashed value is not in ConfigCodeMap, or when
     * reading the value throws; otherwise the mapped code.
     */
    public final int getCodeIndex(JSONObject json, String key) {
        if (json.has(key)) {
            try {
                Object obj;
                // Non-String values such as numbers are replaced by an empty string before
                // hashing.
                String value = (obj = json.get(key)) instanceof String ? (String)obj : "";
                String md5Value = DeeplinkUtils.md5LowerOrInput(value);
                if (!ConfigCodeMap.codeIndex.containsKey(md5Value)) {
                    return -1;
                }

                int realValue = ConfigCodeMap.codeIndex.get(md5Value);
                return realValue;
            } catch (JSONException e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * The instance is created when Holder is first touched, through the JVM's class
     * initialization; callers still need loadConfig before the fields reflect stored data.
     */
    public static class Holder {
        public static final S3ConfigHandler INSTANCE = new S3ConfigHandler();
    }
}
