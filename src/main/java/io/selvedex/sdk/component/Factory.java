/*
 * Produces a value on demand and lets creation throw a checked exception of type E.
 */
package io.selvedex.sdk.component;

@FunctionalInterface
public interface Factory<T, E extends Exception> {
    T create() throws E;
}
