package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.function.Completion;

/**
 * Represents a result that is succeeded.
 * This can be created by {@link Success#of(Object)} function.
 *
 * @param <T> Type of result data.
 */
public final class Success<T> implements Result<T> {

    /**
     * Shared by every empty() call regardless of T. Its data is Empty.INSTANCE, not null.
     */
    public static final Success<?> EMPTY = new Success<>(Empty.INSTANCE);

    /**
     * Public and mutable. Assigning it on EMPTY changes what every empty() result returns.
     */
    public T data;

    public Success(T data) {
        this.data = data;
    }

    /**
     * @param data Result data.
     * @param <T> Type of result data.
     * @return {@link Success} that contains the result.
     */
    public static <T> Success<T> of(T data) {
        return new Success<>(data);
    }

    /**
     * @return {@link Success} that doesn't contain any result.
     */
    @SuppressWarnings("unchecked")
    public static <T> Success<T> empty() {
        return (Success<T>) EMPTY;
    }

    /**
     * @return Always true.
     */
    @Override
    public boolean isSucceeded() {
        return true;
    }

    /**
     * @param d Default value.
     * @return Result value.
     */
    @Override
    public T getOrDefault(T d) {
        // Only a null payload falls back to d. An empty() result returns Empty.INSTANCE instead.
        return data != null ? data : d;
    }

    /**
     * @return Result value else null.
     */
    @Override
    public T getOrNull() {
        return data;
    }

    /**
     * @param completion Function that is called on success.
     * The result data is passed as a parameter.
     * @return Self.
     */
    @Override
    public Result<T> onSuccess(Completion<T> completion) {
        // Called synchronously with data, which may be null.
        completion.handle(data);
        return this;
    }

    /**
     * @param completion Function that is called on failure.
     * The error is passed as a parameter.
     * @return Self.
     */
    @Override
    public Result<T> onFailure(Completion<Throwable> completion) {
        // The failure callback is never called on a Success.
        return this;
    }

    /**
     * @param runnable Function that is called whether the task is succeeded or not.
     */
    @Override
    public void onComplete(Runnable runnable) {
        runnable.run();
    }

    @Override
    public String toString() {
        return "Success[data=" + data + "]";
    }
}
