package com.dorrafen.aitalk

/**
 * WHEN a conference surface should exist — as one pure decision.
 */
object ConferenceLifecycle {

    /**
     * A surface should exist while its tab is open in the foreground, while a meeting is live,
     * or within an hour of signing in.
     */
    fun shouldExist(
        tabOpen: Boolean,
        foreground: Boolean,
        meetingLive: Boolean,
        signedInWithinHour: Boolean
    ): Boolean {
        // && binds tighter than ||, so this is (tabOpen && foreground) || meetingLive ||
        // signedInWithinHour; a live meeting keeps the surface even in the background.
        return tabOpen && foreground || meetingLive || signedInWithinHour
    }

    enum class Transition { CREATED, DESTROYED, UNCHANGED }
}
