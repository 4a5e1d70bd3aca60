/*
 * Fixed failure kinds for the action-history calls, each with a readable message. getError wraps
 * that message in a failed Result of whatever type the caller expects, so a callback can be handed
 * the failure directly.
 */
package io.selvedex.sdk.domain.model;

/**
 * Failures of the action-history calls, each handed back as an {@link Error}.
 */
public enum ActionHistoryError {
    SQLITE_QUERY_ERROR("SQLite query failed"),
    NULL_ACTION_HISTORY_API_MODEL_ERROR("Action history request model is null"),
    DELETE_REMOTE_DB_FAIL_ERROR("Deleting action history on the server failed"),
    SYNC_SERVER_ERROR("Syncing action history with the server failed"),
    NULL_RESPONSE_ERROR("Server response is null"),
    NULL_ID_ERROR("User id is null"),
    NO_APPKEY_ERROR("App key is not set");

    private final String errorMessage;

    ActionHistoryError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Generic in T, so one constant can fail a call of any result type. The exception that
     * Error.of builds carries only the message.
     */
    public <T> Result<T> getError() {
        return Error.of(getErrorMessage());
    }
}
