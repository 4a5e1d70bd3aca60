/*
 * Lists the horizontal text alignments, each paired with a lowercase string that is stored in
 * value and also returned by getValue.
 */
package io.selvedex.sdk.domain.model;

/**
 * Text horizontal alignment.
 */
public enum TextAlignment {
    CENTER("center"),
    RIGHT("right"),
    LEFT("left");

    public final String value;

    TextAlignment(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
