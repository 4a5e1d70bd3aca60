/*
 * Five states: normal, or a restart or a delete that has not yet been synced or has been synced
 * with the server.
 */
package io.selvedex.sdk.domain.model;

/**
 * Where the SDK stands after a delete or a restart of user data, and whether the server knows it.
 */
public enum SyncRequest {
    NORMAL, INIT_RESTART_NOT_SYNCED, INIT_RESTART_SYNCED, DELETE_NOT_SYNCED, DELETE_SYNCED
}
