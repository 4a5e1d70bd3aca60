/*
 * Callback that receives two values at once; AbxLog passes the log level and the message.
 */
package io.selvedex.sdk.component;

public interface IPairObserver<F, S> {
    public void update(F f, S s);
}
