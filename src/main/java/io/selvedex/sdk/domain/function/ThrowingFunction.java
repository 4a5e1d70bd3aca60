/*
 * Function type from T to R whose apply may throw the checked exception E.
 */
package io.selvedex.sdk.domain.function;

@FunctionalInterface
public interface ThrowingFunction<T, R, E extends Exception> {
    R apply(T param) throws E;
}
