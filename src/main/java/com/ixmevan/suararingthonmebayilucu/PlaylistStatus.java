/*
 * Names each stage of loading, expanding and saving a playlist. Because each constant is stored by
 * its name, renaming a constant stops stored values from reading back.
 */
package com.ixmevan.suararingthonmebayilucu;

/**
 * The status a playlist manager stores in its preferences by name and reads back with valueOf.
 */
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
