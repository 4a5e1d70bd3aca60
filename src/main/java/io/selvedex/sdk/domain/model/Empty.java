/*
 * Single-constant enum whose only value prints as "Empty".
 */
package io.selvedex.sdk.domain.model;

public enum Empty {
    INSTANCE;

    @Override
    public String toString() {
        return "Empty";
    }
}
