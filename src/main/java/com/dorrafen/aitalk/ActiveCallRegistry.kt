package com.dorrafen.aitalk

/**
 * Read-only view of whether a call is active, derived from flags that
 * [AudioRouter] and [MeetingForegroundService] already maintain.
 */
object ActiveCallRegistry {

    /**
     * Pure rule: a call is "active" when a 1:1 call session is open OR a
     * conference service is running.
     */
    fun isActive(callSessionOpen: Boolean, meetingServiceRunning: Boolean): Boolean =
        callSessionOpen || meetingServiceRunning

    /** Live read of the two existing flags. */
    fun isActive(): Boolean =
        isActive(AudioRouter.inCallSession, MeetingForegroundService.isRunning())

    /** A short label for logs: which kind of call is up, if any. */
    fun describe(): String = when {
        // Conference wins the label when both flags are set, while isActive only needs one of
        // them.
        MeetingForegroundService.isRunning() -> "conference"
        AudioRouter.inCallSession -> AudioRouter.callKindThisWindow
        else -> "none"
    }
}
