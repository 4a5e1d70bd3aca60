/*
 * Functional interface whose get() supplies a value of type T without arguments.
 */
package function;

@FunctionalInterface
public interface Provider<T> {
    T get();
}
