/*
 * Functional interface whose apply() maps one T value to a result of type R.
 */
package function;

@FunctionalInterface
public interface Transform<T, R> {
    R apply(T e);
}
