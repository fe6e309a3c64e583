/*
 * Lists the stages of loading, expanding and saving a playlist, each with outcomes, plus UNKNOWN.
 */
package com.mivorio.dev137436.app344417;

/** What a playlist manager is doing or last did; stored by name in its preferences. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
