package com.qualador.yeojachingu.musicoffline;

/**
 * The playlist manager's status, as kept in its shared preferences.
 */
public enum ManagerState {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
