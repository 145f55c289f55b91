/*
 * Names the states a playlist load, expansion or save passes through, from in progress to outcome.
 */
package com.mivorio.dev455392.app1067059;

/**
 * The state of a playlist manager's last step, stored by name in its preferences and broadcast
 * with its results.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
