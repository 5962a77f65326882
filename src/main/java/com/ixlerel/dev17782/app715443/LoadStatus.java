/*
 * Names the phases and outcomes of a playlist manager's load, expand and save requests.
 */
package com.ixlerel.dev17782.app715443;

/**
 * The state of a playlist manager's last request, stored by name in its preferences and sent by name in its
 * STATUS extra.
 */
public enum LoadStatus {
    UNKNOWN, LOADING, EXPANDING, SAVING, FRESH, STALE, NOT_FOUND, EXPANDED, SAVED,
    ERROR_LOADING, ERROR_EXPANDING, ERROR_SAVING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
