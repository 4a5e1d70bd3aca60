/*
 * Callback with three outcomes: a result id, a failure message, or a postback action.
 */
package app.tracking;

public interface StringListener {
    void onResult(String id);

    void onFailure(String errorMessage);

    void onAction(String postback);
}
