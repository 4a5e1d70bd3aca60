/*
 * Failed branch of Result. It keeps the Throwable and answers every accessor as a failure:
 * onSuccess skips its callback, onFailure hands the Throwable to its callback, getOrDefault
 * returns the given default and getOrNull returns null. onComplete still runs its Runnable.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.function.Completion;

/**
 * Represents a result that is failed; the failure half of {@link Result}, beside {@link Success}.
 *
 * @param <T> Type of result data.
 */
public final class Error<T> implements Result<T> {

    public final Throwable throwable;

    public Error(Throwable throwable) {
        this.throwable = throwable;
    }

    /**
     * @param message Failure text, which may be null.
     * @return {@link Error} carrying the text as an exception's message.
     */
    public static <T> Error<T> of(String message) {
        // A null message gives an exception whose getMessage returns null.
        return new Error<>(new Exception(message));
    }

    public static <T> Error<T> of(Throwable throwable) {
        return new Error<>(throwable);
    }

    @Override
    public boolean isSucceeded() {
        return false;
    }

    @Override
    public T getOrDefault(T d) {
        return d;
    }

    @Override
    public T getOrNull() {
        return null;
    }

    @Override
    public Result<T> onSuccess(Completion<T> completion) {
        return this;
    }

    @Override
    public Result<T> onFailure(Completion<Throwable> completion) {
        // Returns this afterwards, so calls chain, as in onSuccess(a).onFailure(b).
        completion.handle(throwable);
        return this;
    }

    @Override
    public void onComplete(Runnable runnable) {
        runnable.run();
    }

    @Override
    public String toString() {
        return "Error[throwable=" + throwable + "]";
    }
}
