/*
 * Callback that receives a single value of type T.
 */
package io.selvedex.sdk.component;

@FunctionalInterface
public interface IObserver<T> {
    public void update(T t);
}
