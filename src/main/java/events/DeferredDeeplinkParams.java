/*
 * Holds a DataRegistry and an Android Context together so both can be handed on as one argument.
 */
package events;

import android.content.Context;

import app.selvedex.repository.DataRegistry;

public class DeferredDeeplinkParams {
    public DataRegistry storage;
    public Context context;

    public DeferredDeeplinkParams(DataRegistry storage, Context context) {
        this.storage = storage;
        this.context = context;
    }
}
