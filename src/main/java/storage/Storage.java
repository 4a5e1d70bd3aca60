/*
 * String key-value store that DataRegistry reads when constructed and writes from collect.
 */
package storage;

public interface Storage {
    void putString(String key, String value);

    String getString(String key);

    void clear();
}
