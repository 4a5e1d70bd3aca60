/*
 * Pairs a DataRegistry with a Callback; Callback declares no methods, so it only marks types.
 */
package net;

import app.selvedex.repository.DataRegistry;

public class ApiContext {

    public DataRegistry settings;

    public interface Callback {}
    public Callback listener;

    public ApiContext(DataRegistry settings, Callback listener) {
        this.settings = settings;
        this.listener = listener;
    }
}
