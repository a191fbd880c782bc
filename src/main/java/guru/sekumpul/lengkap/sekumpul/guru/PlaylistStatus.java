package guru.sekumpul.lengkap.sekumpul.guru;

/**
 * The state of a playlist manager's last job. The managers store its name in their preferences and
 * send it in their broadcasts, so renaming a constant breaks a status already stored.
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
