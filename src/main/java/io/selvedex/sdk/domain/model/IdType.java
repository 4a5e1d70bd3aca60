/*
 * The three keys a sampling rule can use: ADID, LOG_ID, or NONE for no id.
 */
package io.selvedex.sdk.domain.model;

/**
 * The id an event sampling rule is keyed by.
 */
public enum IdType {
    ADID, LOG_ID, NONE
}
