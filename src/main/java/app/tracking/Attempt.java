/*
 * Runs a factory that may throw and turns any exception into a fallback: of wraps the result or
 * returns the shared empty value, while orElseGet returns the provider's value.
 */
package app.tracking;

import io.selvedex.sdk.component.Factory;
import function.Provider;

public class Attempt<T, E extends Exception> {
    public static <T, E extends Exception> OptionalValue<T> of(Factory<T, E> mayThrow) {
        try {
            return new OptionalValue<T>(mayThrow.create());
        } catch(Exception e) {
            return (OptionalValue<T>) OptionalValue.EMPTY;
        }
    }

    public static <T, E extends Exception> T orElseGet(Factory<T, E> mayThrow, Provider<T> provider) {
        try {
            return mayThrow.create();
        } catch (Exception e) {
            return provider.get();
        }
    }

}
