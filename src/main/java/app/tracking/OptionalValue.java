/*
 * Null-aware wrapper used like java.util.Optional. of turns null into the shared EMPTY, transform
 * and map apply a function only when a value is present, and orElse, orElseGet and ifPresent read
 * the value out. A null function result becomes EMPTY, so a chain of transforms stops at the first
 * null.
 */
package app.tracking;

import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.function.ThrowingFunction;
import function.Provider;
import function.Transform;

import java.util.Objects;

public class OptionalValue<T> {
    public static final OptionalValue<?> EMPTY = new OptionalValue<>();
    public final T value;

    public OptionalValue() {
        this.value = null;
    }

    /**
     * Calling this constructor with null gives an instance that reports absent but is not the
     * EMPTY object.
     */
    public OptionalValue(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> OptionalValue<T> of(T value) {
        if (value == null) {
            // The unchecked cast works for any T because EMPTY holds no value.
            return (OptionalValue<T>) EMPTY;
        } else {
            return new OptionalValue<>(value);
        }
    }

    public boolean isPresent() {
        return this.value != null;
    }

    public T orElse(T other) {
        return isPresent() ? value : other;
    }

    public T orElseGet(Provider<? extends T> supplier) {
        return isPresent() ? value : supplier.get();
    }

    public void ifPresent(IObserver<? super T> observer) {
        if (value != null) {
            observer.update(value);
        }
    }

    @SuppressWarnings("unchecked")
    public <U> OptionalValue<U> transform(Transform<? super T, ? extends U> mapper) {
        Objects.requireNonNull(mapper);
        if (!isPresent()) return (OptionalValue<U>) EMPTY;
        return OptionalValue.of(mapper.apply(value));
    }

    @SuppressWarnings("unchecked")
    public <U, E extends Exception> OptionalValue<U> map(
            ThrowingFunction<? super T, ? extends U, E> mapper) {
        Objects.requireNonNull(mapper);
        if (!isPresent()) return (OptionalValue<U>) EMPTY;
        try {
            return OptionalValue.of(mapper.apply(value));
        } catch (Exception ignored) {
            return (OptionalValue<U>) EMPTY;
        }
    }
}
