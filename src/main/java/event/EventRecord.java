/*
 * Carries one tracked event. It holds ids, a group and name, an optional property map, session
 * timing and order numbers, and a creation time string. Its three constructors fill the same
 * fields and differ only in which values they generate and which they copy from their arguments.
 */
package event;

import io.selvedex.sdk.utils.CommonUtils;

import java.util.Map;

import javax.annotation.Nullable;

public class EventRecord {
    @Nullable
    public final String prevId;
    /**
     * eventId, createdAtUtc and properties are the only non-final fields, so they alone may be
     * reassigned after construction.
     */
    public String eventId;
    public String createdAtUtc;
    public final String group;
    public final String eventName;
    @Nullable
    public Map<String, Object> properties;
    /**
     * Supplied by the caller: the time since the previous session ended, which only a
     * start_session carries.
     */
    public final long sessionInterval;
    /**
     * sessionLength, like sessionInterval, is whatever the caller passes; no constructor computes
     * it.
     */
    public final long sessionLength;
    /**
     * Both order numbers are final and can be non-zero only through the ten-argument constructor.
     */
    public final long sessionOrderNo;
    public final long eventOrderNo;

    public EventRecord(String group, String eventName, @Nullable Map<String, Object> properties, long sessionInterval, long sessionLength) {
        // Reading the clock once and passing now to both calls keeps eventId and createdAtUtc tied
        // to the same instant.
        long now = System.currentTimeMillis();

        CommonUtils.getCurrentUTCInDBFormat();
        // This constructor always leaves prevId null; sessionOrderNo and eventOrderNo start at 0.
        prevId = null;
        eventId = CommonUtils.randomUUIDWithCurrentTime(now);
        this.group = group;
        this.eventName = eventName;
        // May be null, and the map is stored by reference rather than copied.
        this.properties = properties;
        this.sessionInterval = sessionInterval;
        this.sessionLength = sessionLength;
        sessionOrderNo = 0;
        eventOrderNo = 0;
        createdAtUtc = CommonUtils.getCurrentUTCInDBFormat(now);
    }

    /**
     * Takes eventId and createdAtUtc as given instead of generating them; sessionOrderNo and
     * eventOrderNo start at 0.
     */
    public EventRecord(String eventId, String prevId, String group, String eventName,
                       @Nullable Map<String, Object> properties,
                       long sessionInterval,
                       long sessionLength,
                       String createdAtUtc) {
        CommonUtils.getCurrentUTCInDBFormat();
        // The field is marked @Nullable, so a null prevId is accepted here even though the
        // parameter carries no such mark.
        this.prevId = prevId;
        this.eventId = eventId;
        this.group = group;
        this.eventName = eventName;
        this.properties = properties;
        this.sessionInterval = sessionInterval;
        this.sessionLength = sessionLength;
        sessionOrderNo = 0;
        eventOrderNo = 0;
        this.createdAtUtc = createdAtUtc;
    }

    /**
     * Every field, including sessionOrderNo and eventOrderNo, comes from the arguments.
     */
    public EventRecord(String eventId,
                       String prevId,
                       String group,
                       String eventName,
                       @Nullable Map<String, Object> properties,
                       long sessionInterval,
                       long sessionLength,
                       long sessionOrderNo,
                       long eventOrderNo,
                       String createdAtUtc) {
        CommonUtils.getCurrentUTCInDBFormat();
        this.prevId = prevId;
        this.eventId = eventId;
        this.group = group;
        this.eventName = eventName;
        this.properties = properties;
        this.sessionInterval = sessionInterval;
        this.sessionLength = sessionLength;
        this.sessionOrderNo = sessionOrderNo;
        this.eventOrderNo = eventOrderNo;
        this.createdAtUtc = createdAtUtc;
    }

}
