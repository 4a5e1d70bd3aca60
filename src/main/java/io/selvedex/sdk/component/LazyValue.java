/*
 * Wraps a factory so its value is built on the first create call and the same instance is returned
 * afterwards. Because LazyValue is itself a Factory, lazy values can feed other lazy values.
 */
package io.selvedex.sdk.component;

public class LazyValue<T> implements Factory<T, Services.NotInitializedException> {

    public Factory<? extends T, Services.NotInitializedException> factory;
    public volatile T value;

    public LazyValue(Factory<? extends T, Services.NotInitializedException> factory) {
        this.factory = factory;
    }

    public static <T> LazyValue<T> of(Factory<? extends T, Services.NotInitializedException> factory) {
        return new LazyValue<>(factory);
    }

    // Double-checked locking: the factory runs once and is released afterwards.
    @Override
    public T create() throws Services.NotInitializedException {
        T result = value;
        if (result == null) {
            synchronized (this) {
                result = value;
                if (result == null) {
                    // If factory.create throws, value stays null and the factory is kept, so the
                    // next call tries again.
                    value = result = factory.create();
                    factory = null;
                }
            }
        }
        return result;
    }
}
