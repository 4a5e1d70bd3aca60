/*
 * Immutable value for one in-app message trigger: a type, the event name that fires it and an
 * integer priority. toString prints all three.
 */
package io.selvedex.sdk.domain.model;

/**
 * One trigger of an in-app message: its type, the event that fires it and its priority.
 */
public class DfnIAMTrigger {
    public final String type;
    public final String eventName;
    public final int priority;

    public DfnIAMTrigger(String type, String eventName, int priority) {
        this.type = type;
        this.eventName = eventName;
        this.priority = priority;
    }

    @Override
    public String toString() {
        return "DfnIAMTrigger{type='" + type + "', eventName='" + eventName + "', priority=" + priority + "}";
    }
}
