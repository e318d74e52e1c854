package com.dorrafen.aitalk

import android.net.Uri
import android.os.Handler
import android.os.Looper

/**
 * Accept-delivery acknowledgement tracker.
 *
 * Observe-only: it arms a timer when an accept is delivered to the page and
 * logs whether the page acknowledged it (via a `[diag]` beacon or an explicit
 * ack). It never navigates or reloads the page.
 */
object AcceptDelivery {
    /**
     * Result labels for delivering an accept to the page; none of the logic in this object reads
     * them.
     */
    const val R_OK = "ok"
    const val R_NO_HANDLER = "no-handler"
    const val R_THREW = "threw"

    /** How long to wait for an acknowledgement before logging ACK-QUIET. */
    private const val ACK_MS = 22_000L

    /**
     * Timers post on the main looper, so the ACK-QUIET runnable always runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null
    private var awaitingCallId: String? = null
    /**
     * Guarded by synchronizing on the set itself in markEscalated; holds at most 16 call ids.
     */
    private val escalated = HashSet<String>()

    /**
     * Map a `[diag]` message to an ACK beacon kind, or null when the line
     * isn't an ACK beacon.
     */
    fun beaconFor(msg: String): String? = when {
        msg.contains("accept:stashed") -> "stashed"
        // Both spellings count, so either form of the page's beacon releases the lock.
        msg.contains("accept:honoured") || msg.contains("accept:honored") -> "honoured"
        msg.contains("accept:expired") -> "expired"
        else -> null
    }

    /**
     * Apply a classified beacon kind.
     *   "stashed"  → page holds the accept → set the live-stash lock and cancel
     *                the armed ACK timer.
     *   "honoured" → page consumed it → release the lock.
     *   "expired"  → page gave up → release the lock, do not navigate.
     */
    fun beacon(kind: String, callId: String?) {
        // A beacon without its own id is credited to the armed call; if neither exists the id is
        // null.
        val id = callId ?: awaitingCallId
        when (kind) {
            "stashed" -> {
                // With a null id the lock stays effectively off, because isStashLive never matches
                // a null callId.
                stashLiveFor = id
                // This also forgets awaitingCallId, so a later ack() for the same delivery logs
                // "ignored".
                cancel()
                TBLog.log("[accept] ACK-OK id=${id} " +
                        "src=beacon:stashed — page is HOLDING the accept; navigation locked")
            }
            "honoured" -> {
                stashLiveFor = null
                cancel()
                TBLog.log("[accept] STASH-HONOURED id=${id} — page consumed the accept; lock released")
            }
            "expired" -> {
                stashLiveFor = null
                cancel()
                TBLog.log("[accept] STASH-EXPIRED id=${id} — page gave up; NOT navigating (invite is stale by now)")
            }
            else -> {}
        }
    }

    /**
     * True when [url] is an app-origin page at the root path (empty or "/").
     * The origin test is injected so this stays pure.
     */
    fun isCallCapablePage(url: String?, isAppOrigin: (String) -> Boolean): Boolean {
        if (url == null || !isAppOrigin(url)) return false
        // Opaque or unparsable URLs give no path, which is treated as "" and so as root.
        val path = Uri.parse(url)?.path ?: ""
        return path.isEmpty() || path == "/"
    }

    /**
     * Records that [callId] was escalated. Returns true the first time, false
     * (and logs a refusal) if it was already escalated. The set is capped at
     * 16 entries by dropping one when it grows past that.
     */
    fun markEscalated(callId: String): Boolean {
        synchronized(escalated) {
            if (escalated.add(callId)) {
                // A HashSet has no insertion order, so the dropped entry is whichever the iterator
                // yields first, not necessarily the oldest.
                if (escalated.size > 16) {
                    val iterator = escalated.iterator()
                    if (iterator.hasNext()) {
                        iterator.next()
                        iterator.remove()
                    }
                }
                // After this call the set never holds more than 16 entries.
                return true
            }
            TBLog.log("[accept] ESCALATE-REFUSED id=${callId} — already escalated once; not looping")
        }
        return false
    }

    /**
     * The callId whose accept the page currently holds, or null.
     * Set on the `stashed` beacon; cleared on `honoured`, `expired` and on [ack].
     * Volatile because it is written and read on different threads.
     */
    @Volatile private var stashLiveFor: String? = null
    /**
     * A null callId never matches, even when no stash is live.
     */
    fun isStashLive(callId: String?): Boolean = callId != null && stashLiveFor == callId

    /**
     * Arm the acknowledgement window for [callId]. If nothing acknowledges it
     * in time, only a log line is written.
     */
    fun armAck(callId: String) {
        // Only one window exists at a time; re-arming replaces the previous call's timer without
        // logging it.
        cancel()
        awaitingCallId = callId
        val r = Runnable {
            // State is cleared before logging, so an ack arriving after the timeout finds nothing
            // armed.
            val id = awaitingCallId; awaitingCallId = null; pending = null
            // If cancel() ran before this fired, there is no id and nothing is logged.
            id ?: return@Runnable
            TBLog.log("[accept] ACK-QUIET id=${id} after ${ACK_MS}ms " +
                    "— receipt was ok but no beacon and no [diag] getUserMedia. " +
                    "NOT navigating: the receipt says the page took it, and a " +
                    "reload here is what destroyed a stashed accept in g-tv-1065. " +
                    "Outer ANSWER-NO-CALLSTART tripwire remains the backstop.")
            // Flushed so the quiet-window record is written out even if the process dies soon
            // after.
            TBLog.flush()
        }
        pending = r
        mainHandler.postDelayed(r, ACK_MS)
        TBLog.log("[accept] ACK-ARMED id=${callId} window=${ACK_MS}ms " +
                "key=beacon|getUserMedia observe-only=true")
    }

    /**
     * The page has taken the accept — stop the timer and release the
     * live-stash lock. Safe to call when nothing is armed.
     */
    fun ack(source: String) {
        // Read before cancel(), which clears awaitingCallId.
        val id = awaitingCallId
        // Released even when nothing is armed, so a stale lock cannot outlive a receipt.
        stashLiveFor = null // released on every receipt path
        cancel()
        if (id == null) {
            TBLog.log("[accept] ACK ignored src=${source} " +
                    "(nothing armed — normal for page-initiated calls)")
            return
        }
        TBLog.log("[accept] ACK-OK id=${id} src=${source} " +
                "— page entered accept(), delivery confirmed")
    }

    /** Cancels the pending timer and forgets the armed callId. */
    fun cancel() {
        // Removal failures are swallowed; the fields below are reset either way.
        try { pending?.let { mainHandler.removeCallbacks(it) } } catch (_: Throwable) {}
        pending = null
        awaitingCallId = null
    }

}
