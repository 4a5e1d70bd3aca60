package event;

import io.selvedex.sdk.utils.CommonUtils;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * eventId, createdAtUtc and properties can be reassigned after construction; every other field is
 * fixed.
 */
public class EventRecord {
    @Nullable
    public final String category;
    /**
     * Not final, so it can be replaced after construction.
     */
    public String eventId;
    public String createdAtUtc;
    public final String eventName;
    public final String eventType;
    @Nullable
    public Map<String, Object> properties;
    /**
     * Supplied by the caller and independent of createdAtUtc, which comes from the clock at
     * construction.
     */
    public final long timestamp;
    public final long duration;
    public final long sentAt;
    public final long lastAttemptAt;

    public EventRecord(String eventName, String eventType, @Nullable Map<String, Object> properties, long timestamp, long duration) {
        // The clock is read once, so eventId and createdAtUtc derive from the same instant.
        long now = System.currentTimeMillis();

        CommonUtils.getCurrentUTCInDBFormat();
        // This constructor always leaves category null; sentAt and lastAttemptAt start at 0.
        category = null;
        eventId = CommonUtils.randomUUIDWithCurrentTime(now);
        this.eventName = eventName;
        this.eventType = eventType;
        this.properties = properties;
        this.timestamp = timestamp;
        this.duration = duration;
        sentAt = 0;
        lastAttemptAt = 0;
        createdAtUtc = CommonUtils.getCurrentUTCInDBFormat(now);
    }

    /**
     * Takes eventId and createdAtUtc as given instead of generating them; sentAt and lastAttemptAt
     * start at 0.
     */
    public EventRecord(String eventId, String category, String eventName, String eventType,
                       @Nullable Map<String, Object> properties,
                       long timestamp,
                       long duration,
                       String createdAtUtc) {
        CommonUtils.getCurrentUTCInDBFormat();
        this.category = category;
        this.eventId = eventId;
        this.eventName = eventName;
        this.eventType = eventType;
        this.properties = properties;
        this.timestamp = timestamp;
        this.duration = duration;
        sentAt = 0;
        lastAttemptAt = 0;
        this.createdAtUtc = createdAtUtc;
    }

    /**
     * Every field, including sentAt and lastAttemptAt, comes from the arguments.
     */
    public EventRecord(String eventId,
                       String category,
                       String eventName,
                       String eventType,
                       @Nullable Map<String, Object> properties,
                       long timestamp,
                       long duration,
                       long sentAt,
                       long lastAttemptAt,
                       String createdAtUtc) {
        CommonUtils.getCurrentUTCInDBFormat();
        this.category = category;
        this.eventId = eventId;
        this.eventName = eventName;
        this.eventType = eventType;
        this.properties = properties;
        this.timestamp = timestamp;
        this.duration = duration;
        this.sentAt = sentAt;
        this.lastAttemptAt = lastAttemptAt;
        this.createdAtUtc = createdAtUtc;
    }

}
