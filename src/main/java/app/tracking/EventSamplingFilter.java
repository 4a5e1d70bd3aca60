/*
 * Decides whether an event is dropped by sampling, using a TypedProbabilities config stored under
 * STRING_S3_CONFIG_EVENT_SAMPLING_DATA. The config is parsed in the constructor and replaced by a
 * storage listener whenever the stored text changes. isBlocked lets exempt names, and names
 * without a configured probability, through. For an ADID-typed config it hashes the stored ADID
 * into a bucket from 0 to 99 and blocks when the event's probability is not above that bucket.
 * resolveEventName builds the group-qualified name for an EventRecord.
 */
package app.tracking;

import app.selvedex.repository.DataRegistry;
import app.deeplink.DeeplinkUtils;
import data.DataItem;
import data.DataKey;
import event.EventRecord;
import event.TypedProbabilities;
import function.Transform;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.IdType;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventSamplingFilter {
    public final HashSet<String> exemptEvents;
    public final DataRegistry storage;
    public TypedProbabilities samplingConfig;

    public EventSamplingFilter(DataRegistry storage) {
        this.storage = storage;

        String samplingDataJson =
                storage.getString(DataKey.STRING_S3_CONFIG_EVENT_SAMPLING_DATA, "");
        JSONObject dataJson = null;
        try {
            // An empty or malformed stored string falls back to an empty object, so every event
            // starts with no configured probability.
            dataJson = new JSONObject(samplingDataJson);
        } catch (JSONException e) {
            dataJson = new JSONObject();
        }
        this.samplingConfig = TypedProbabilities.fromJson(dataJson);

        storage.addListener(
                DataKey.STRING_S3_CONFIG_EVENT_SAMPLING_DATA,
                (before, after) -> {
                    try {
                        // A missing previous item counts as "", so the first non-empty value is
                        // parsed.
                        String oldData = before != null ? before.getString() : "";
                        String newData = after.getString();
                        if (newData != null && !newData.equals(oldData)) {
                            // New text that fails to parse is caught below, and the previous
                            // config stays in use.
                            samplingConfig = TypedProbabilities.fromJson(new JSONObject(newData));
                        }
                    } catch (DataItem.TypeMismatchException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });

        // Names in this set are let through before any probability lookup.
        this.exemptEvents = new HashSet<String>();
        exemptEvents.add("abx:first_open");
        exemptEvents.add("abx:deeplink_open");
        exemptEvents.add("abx:daily_first_open");
        exemptEvents.add("abx:set_push");
        exemptEvents.add("abx:login");
        exemptEvents.add("abx:user_property_changed");
    }

    public boolean isBlocked(String eventName) {
        if (exemptEvents.contains(eventName)) {
            AbxLog.d(eventName + " should not be blocked by sampling filter!", true);
            return false;
        }

        // -1 is the fallback for a name absent from the config and means no sampling.
        int probability = samplingConfig.data.optInt(eventName, -1);

        if (probability == -1) return false;

        // Configs of any other type block nothing, and a missing ADID also lets the event through.
        if (samplingConfig.type == IdType.ADID) {
            String adid = storage.getString(DataKey.STRING_ADID, (String) null);

            if (adid != null) {
                int remainder = -1;

                // An empty ADID leaves remainder at -1, and a probability of 0 or more then lets
                // the event through.
                if (!adid.isEmpty()) {
                    try {
                        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                        byte[] mdBytes = sha256.digest(adid.getBytes(Charset.forName("UTF-8")));

                        // bucket the ADID into 0..99 from the first four bytes of its hash
                        long bitmask =
                                DeeplinkUtils.toUnsignedLong(mdBytes[0])
                                        | (DeeplinkUtils.toUnsignedLong(mdBytes[1]) << 8)
                                        | (DeeplinkUtils.toUnsignedLong(mdBytes[2]) << 16)
                                        | (DeeplinkUtils.toUnsignedLong(mdBytes[3]) << 24);
                        // Math.pow makes the modulus a double, and the result is cast to int
                        // before % 100. Example: bitmask 1234567890 % 10000000 is 4567890, and
                        // 4567890 % 100 is 90, so probabilities up to 90 block and 91 or more
                        // pass.
                        remainder = (int) (bitmask % Math.pow(10, 7)) % 100;
                    } catch (NoSuchAlgorithmException exception) {
                        String stacktrace = Arrays.toString(exception.getStackTrace());
                        AbxLog.e(stacktrace, true);
                    }
                }

                // With buckets of 0 to 99, a probability of P blocks the devices whose bucket is P
                // or more.
                if (probability <= remainder) {
                    AbxLog.d(
                            String.format(
                                    Locale.US,
                                    "%s is blocked by sampling filter! (remainder = %d%%, probability = %d%%)",
                                    eventName,
                                    remainder,
                                    probability),
                            true);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * start_session gives group + ":" + open type, with any "string:" prefix removed. Example:
     * "string:deeplink" becomes "<group>:deeplink". No properties or no abx:open_type gives "".
     * Other events give group + ":" + eventName.
     */
    public final String resolveEventName(EventRecord eventRecord) {
        String eventName;
        if (eventRecord.eventName.equals("start_session")) {
            eventName =
                    OptionalValue.of(eventRecord.properties)
                            .transform((Transform<Map, String>) item -> (String) item.get("abx:open_type"))
                            .transform((Transform<String, String>) openType -> openType.replace("string:", ""))
                            .transform((Transform<String, String>) sessionName -> eventRecord.group + ":" + sessionName)
                            .orElse("");
        } else {
            // A null group shows up as "null" through string concatenation.
            eventName = eventRecord.group + ":" + eventRecord.eventName;
        }
        return eventName;
    }
}
