/*
 * Ordered by phase: loading a saved playlist, expanding one, and saving it, with UNKNOWN before
 * any of these.
 */
package com.bravotra.aasongs;

/**
 * The states that the PlaylistManagers go through and broadcast as their STATUS.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
