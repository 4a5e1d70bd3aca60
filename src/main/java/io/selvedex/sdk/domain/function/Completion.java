/*
 * Callback type that receives a single result of type T through handle.
 */
package io.selvedex.sdk.domain.function;

@FunctionalInterface
public interface Completion<T> {
    void handle(T result);
}
