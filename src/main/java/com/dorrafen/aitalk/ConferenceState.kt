package com.dorrafen.aitalk

/**
 * Single source of truth for "am I holding a pending conference invitation".
 *
 * Rule:
 *   - the badge is visible iff [pending] is true;
 *   - [setPending] is the only writer, and every call states why.
 */
object ConferenceState {

    /**
     * Volatile so isPending can read outside the setPending lock.
     */
    @Volatile
    private var pending = false

    val isPending: Boolean
        get() = pending

    /**
     * Records the pending state and updates the badge when it changes.
     *
     * @param why shown in the log line.
     */
    @Synchronized
    fun setPending(v: Boolean, why: String) {
        // A repeated value returns before the badge call, so the badge is redrawn only on a real
        // change.
        if (pending == v) {
            TBLog.log("conf.pending UNCHANGED value=$v why=$why")
            return
        }
        pending = v
        TBLog.log("conf.pending $v why=$why")
        // The badge is a render of the value, applied only here.
        MainActivity.setConferenceBadge(v, why)
    }
}
