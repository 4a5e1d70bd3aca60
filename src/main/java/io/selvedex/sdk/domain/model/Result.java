package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.function.Completion;

import javax.annotation.Nullable;

/**
 * Represents a result that can be either success or failure.
 *
 * @param <T> Type of result data.
 */
public interface Result<T> {

    boolean isSucceeded();

    /**
     * Returns d in place of missing data. Success also returns d when its data is null.
     */
    T getOrDefault(T d);

    /**
     * A null here does not by itself mean failure, because Success returns its data as is.
     */
    @Nullable
    T getOrNull();

    /**
     * @param completion Function that is called on success.
     * The result data is passed as a parameter.
     * @return Self.
     */
    Result<T> onSuccess(Completion<T> completion);

    /**
     * @param completion Function that is called on failure.
     * The error is passed as a parameter.
     * @return Self.
     */
    Result<T> onFailure(Completion<Throwable> completion);

    /**
     * @param runnable Function that is called whether the task is succeeded or not.
     */
    void onComplete(Runnable runnable);

    @Override
    String toString();
}
