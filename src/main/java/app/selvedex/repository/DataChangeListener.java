/*
 * Callback that receives a key's previous item, or null if none, and its replacement.
 */
package app.selvedex.repository;

import data.DataItem;

import javax.annotation.Nullable;

@FunctionalInterface
public interface DataChangeListener {
    void onChange(@Nullable DataItem old, DataItem mew);
}
