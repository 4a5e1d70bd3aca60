/*
 * Forwards every action, failure and result message unchanged to the debug log, so callers need no
 * other handling.
 */
package app.tracking;

import io.selvedex.sdk.component.AbxLog;

public class LogDelegate implements StringListener {

    @Override
    public void onAction(String message) {
        AbxLog.d(message, true);
    }

    @Override
    public void onFailure(String message) {
        AbxLog.d(message, true);
    }

    @Override
    public void onResult(String message) {
        AbxLog.d(message, true);
    }

}
