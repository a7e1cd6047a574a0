/*
 * Names the stages of loading, expanding and saving a playlist, each with its outcomes, plus
 * UNKNOWN.
 */
package com.dalnobex.baransongs.miido;

/**
 * What the playlist manager did last; kept by name in shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING,
    CANCELLED_LOADING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
