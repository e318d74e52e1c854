package com.dorrafen.aitalk

import java.util.LinkedHashMap

/**
 * Pure, side-effect-free transition detector for Android `NetworkCapabilities.
 * NET_CAPABILITY_VALIDATED` — the "this network actually carries traffic" edge.
 *
 * It performs no logging/IO — callers feed it `(netId, validatedNow)` samples and act
 * on the [Observation].
 *
 * Each new network id is reported with `was == null`: the first observation
 * of a net id is NEVER an edge. A change of validated state on a *known* id
 * (either direction) is an edge; an unchanged state is not.
 */
class NetValidatedEdge {
    /** Last-known validated state per network id. */
    private val seen = LinkedHashMap<String, Boolean>()

    /**
     * @param was null = first sight of this network id (never an edge);
     *            true/false = the validated state last observed for it.
     * @param now validated state now.
     * @param edge `was != null && was != now` — a change of validated state
     *             (either direction) on a known network.
     * @param shouldLog `was == null || was != now` — a sample worth a trace entry.
     */
    data class Observation(val was: Boolean?, val now: Boolean, val edge: Boolean, val shouldLog: Boolean)

    /** Record [validatedNow] for [netId] and report the transition. */
    fun observe(netId: String, validatedNow: Boolean): Observation {
        // put() returns the previous value, so one call both records the new state and yields the
        // prior one.
        val was = seen.put(netId, validatedNow)
        val edge = was != null && was != validatedNow
        // Example: samples false, false, true on one id log first sight, skip the repeat, then
        // report an edge.
        return Observation(was, validatedNow, edge, was == null || was != validatedNow)
    }

    /** Drop a torn-down network so the map cannot accumulate dead ids. Does
     *  not change the result of any other net id. */
    fun forget(netId: String) {
        // After forget, the next sample for this id is first sight again, so it is never an edge.
        seen.remove(netId)
    }

    /** Current known state for [netId] (null = first sight). */
    fun known(netId: String): Boolean? = seen[netId]
}
