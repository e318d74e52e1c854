package com.dorrafen.aitalk

import android.os.SystemClock
import java.util.LinkedHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Per-process call-lifecycle state machine.
 *
 * Architecture: app process is a single-active-call engine. The lock owns the
 * (current state, current callId, current deadline) tuple for the single
 * in-flight call. Tombstones track recently-ended callIds (TTL 5 min) so
 * ringing requests for a call that is already over are rejected. Suppressed
 * callIds (ring requests blocked because another call is in progress) are
 * tracked alongside the tombstones so that repeated ringing requests for
 * those callIds get the same answer.
 *
 * Threading: every mutating method holds [LOCK]. Tombstones + suppressed are
 * maps guarded by [LOCK]. A single daemon-thread [scheduler] schedules the
 * ACCEPTING and WEB_OWNED safety resets; cancelling the scheduled future and
 * resubmitting is bookkept behind [LOCK] too.
 *
 * Callback contract: [onSafetyRecovery] is dispatched on the scheduler
 * thread AFTER the state has been reset, without holding [LOCK].
 *
 * Test injection: [TimeSource] abstracts elapsedRealtime + currentTimeMillis.
 * Tests pass a virtual clock and advance it to exercise TTL paths.
 * [resetForTest] reverts to defaults.
 */
object CallStateMachine {

    /**
     * Transitions only move forward: RINGING to ACCEPTING to WEB_OWNED. Each mark method returns
     * false from any other state.
     */
    enum class State { RINGING, ACCEPTING, WEB_OWNED }

    /** 90s safety floor for ACCEPTING before the lock auto-clears. */
    const val ACCEPTING_TIMEOUT_MS: Long = 90_000L

    /**
     * 6 * 60 * 60 * 1000 = 21_600_000L. Hard cap for WEB_OWNED so the
     * single-active lock can never stay stuck if the end of the call is
     * never reported to the app process.
     */
    const val WEB_OWNED_SAFETY_TTL_MS: Long = 21_600_000L

    /** 5 min. 64 entries. */
    private const val TOMBSTONE_TTL_MS: Long = 5 * 60 * 1000L
    private const val TOMBSTONE_MAX: Int = 64

    /**
     * Suppression cache size. [recordSuppressed] holds the most recent N
     * callIds whose ring decisions were auto-suppressed because some other
     * call was already in flight.
     */
    private const val SUPPRESSED_MAX: Int = 32

    /**
     * Immutable; every transition replaces current with a copy, so a snapshot handed out never
     * changes under the caller.
     */
    data class ActiveCall(
        val callId: String,
        val state: State,
        val startedAt: Long,       // elapsedRealtime ms at tryEnterRinging
        val expiresAt: Long,       // currentTimeMillis-based backend expiry
        val deadline: Long?,       // elapsedRealtime ms; null for indefinite states
    )

    sealed class RingDecision {
        object Accept : RingDecision()
        /**
         * Carries the id and state of the call holding the lock, not those of the call that was
         * refused.
         */
        data class SuppressedBusyLocal(val activeCallId: String, val activeState: State) : RingDecision()
        object Tombstoned : RingDecision()
        object Expired : RingDecision()
        object IdempotentDuplicate : RingDecision()
    }

    /**
     * Test seam. Production code uses [DefaultTimeSource] which mirrors
     * SystemClock.elapsedRealtime() + System.currentTimeMillis(). Tests
     * inject a virtual clock.
     */
    internal interface TimeSource {
        fun elapsedRealtime(): Long
        fun currentTimeMillis(): Long
    }

    private object DefaultTimeSource : TimeSource {
        override fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()
        override fun currentTimeMillis(): Long = System.currentTimeMillis()
    }

    /**
     * A private monitor means outside code cannot synchronize on it and stall the scheduler task.
     */
    private val LOCK = Any()

    /** mutable; replaced via [resetForTest] in tests. */
    @Volatile
    internal var timeSource: TimeSource = DefaultTimeSource

    /**
     * Single daemon-thread scheduler reused for the ACCEPTING and WEB_OWNED
     * safety resets. Daemon=true so a stray pending future never keeps the
     * process alive.
     */
    private val scheduler: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "CallStateMachine-Scheduler").apply { isDaemon = true }
        }

    /** Currently scheduled safety-reset future, or null if none armed. */
    private var scheduledCancel: ScheduledFuture<*>? = null

    /**
     * LRU(64) tombstones for ended callIds. Access-ordered LinkedHashMap
     * with [TOMBSTONE_MAX] capacity; on overflow evict eldest. The value is
     * the wall-clock time the callId was tombstoned.
     */
    private val tombstones: LinkedHashMap<String, Long> = object : LinkedHashMap<String, Long>(
        16, 0.75f, /* accessOrder */ true
    ) {
        // Runs after each insert. The 65th distinct entry evicts the least recently read or
        // written callId, which may still be within its TTL.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>?): Boolean {
            return size > TOMBSTONE_MAX
        }
    }

    /**
     * Suppressed callIds, capped at [SUPPRESSED_MAX]. Entries are created
     * when [tryEnterRinging] returns SuppressedBusyLocal. Stored value is
     * the backend `expiresAt` so the suppression TTL aligns with the call's
     * own lifetime instead of a separate timer.
     */
    private val suppressed: LinkedHashMap<String, Long> = LinkedHashMap()

    /**
     * Currently tracked single-active call, or null when idle. Read access
     * inside [synchronized] only.
     */
    private var current: ActiveCall? = null

    /**
     * Invoked when an [ACCEPTING_TIMEOUT_MS] / [WEB_OWNED_SAFETY_TTL_MS]
     * safety deadline auto-clears the lock. Marked @Volatile so reads from
     * the scheduler thread pick up writes from any caller thread.
     *
     * Callback signature: (callIdAtArm, stateAtArm). The lock may already
     * have moved to a different call by the time the callback runs.
     */
    @Volatile
    var onSafetyRecovery: ((callId: String, state: State) -> Unit)? = null

    /**
     * Try to take ownership of [callId] in RINGING state.
     */
    fun tryEnterRinging(callId: String, expiresAt: Long): RingDecision {
        synchronized(LOCK) {
            pruneAll()
            // Checked before tombstones and expiry, so a suppressed callId never gets Accept. Once
            // the line is free it reports Tombstoned even though no tombstone was written for it.
            if (suppressed.containsKey(callId)) {
                // Already suppressed once: report busy again, or tombstoned
                // if the line has meanwhile become free.
                val cur = current
                return if (cur != null) RingDecision.SuppressedBusyLocal(cur.callId, cur.state)
                else RingDecision.Tombstoned
            }
            if (isTombstonedInternal(callId)) return RingDecision.Tombstoned

            val nowMs = timeSource.currentTimeMillis()
            // Equality counts as expired. An expired request is neither suppressed nor tombstoned,
            // so a retry gets Expired again.
            if (expiresAt <= nowMs) return RingDecision.Expired

            val cur = current
            if (cur != null && cur.callId == callId) {
                // Same callId already holds the lock.
                return RingDecision.IdempotentDuplicate
            }
            if (cur != null) {
                recordSuppressed(callId, expiresAt)
                return RingDecision.SuppressedBusyLocal(cur.callId, cur.state)
            }

            val now = timeSource.elapsedRealtime()
            // A RINGING call has no deadline and no armed timer. It is never auto-cleared here;
            // only markAccepting's expiry check or onEnded removes it.
            current = ActiveCall(callId, State.RINGING, now, expiresAt, /* deadline */ null)
            return RingDecision.Accept
        }
    }

    /**
     * RINGING → ACCEPTING. Arms a [ACCEPTING_TIMEOUT_MS] safety watchdog so
     * the lock cannot stick. A call whose backend expiry has passed is
     * tombstoned and cleared instead.
     */
    fun markAccepting(callId: String): Boolean {
        synchronized(LOCK) {
            pruneAll()
            val cur = current
            if (cur == null || cur.callId != callId) return false
            if (cur.state != State.RINGING) return false
            val nowMs = timeSource.currentTimeMillis()
            // An expired call is tombstoned without firing onSafetyRecovery; the false return is
            // the only signal.
            if (cur.expiresAt <= nowMs) {
                tombstoneAdd(callId)
                current = null
                cancelScheduled()
                return false
            }
            // Safety deadlines use elapsedRealtime, so wall-clock changes cannot shorten or
            // stretch them. Backend expiry stays on currentTimeMillis because it comes from the
            // backend.
            val deadline = timeSource.elapsedRealtime() + ACCEPTING_TIMEOUT_MS
            current = cur.copy(state = State.ACCEPTING, deadline = deadline)
            scheduleSafety(callId, ACCEPTING_TIMEOUT_MS)
            return true
        }
    }

    /**
     * ACCEPTING → WEB_OWNED. Re-arms the safety scheduler at the 6h floor
     * so a missed end of call cannot stick the lock indefinitely.
     */
    fun markWebOwned(callId: String): Boolean {
        synchronized(LOCK) {
            pruneAll()
            val cur = current
            if (cur == null || cur.callId != callId) return false
            if (cur.state != State.ACCEPTING) return false
            val deadline = timeSource.elapsedRealtime() + WEB_OWNED_SAFETY_TTL_MS
            current = cur.copy(state = State.WEB_OWNED, deadline = deadline)
            scheduleSafety(callId, WEB_OWNED_SAFETY_TTL_MS)
            return true
        }
    }

    /**
     * Terminal: tombstone [callId] + clear current lock + cancel scheduler
     * + remove from suppressed cache (it's over either way). Returns true
     * iff current lock matched and was cleared. Repeated calls with the
     * same callId return false after the first success.
     */
    fun onEnded(callId: String): Boolean {
        synchronized(LOCK) {
            // The tombstone is written even when callId is not the current call, so ending an
            // unknown or suppressed call still blocks its ring requests for 5 min.
            tombstoneAdd(callId)
            suppressed.remove(callId)
            val cur = current
            if (cur != null && cur.callId == callId) {
                current = null
                cancelScheduled()
                return true
            }
            return false
        }
    }

    /**
     * These reads prune first, so a read can clear an elapsed ACCEPTING or WEB_OWNED lock and
     * queue onSafetyRecovery.
     */
    fun currentCallId(): String? = synchronized(LOCK) {
        pruneAll()
        current?.callId
    }

    fun currentState(): State? = synchronized(LOCK) {
        pruneAll()
        current?.state
    }

    fun snapshot(): ActiveCall? = synchronized(LOCK) {
        pruneAll()
        current
    }

    /**
     * Prunes only tombstones and never touches the current lock or fires the callback.
     */
    fun isTombstoned(callId: String): Boolean = synchronized(LOCK) {
        pruneTombstones()
        isTombstonedInternal(callId)
    }

    // ------------------------------------------------------------------
    // Test-only helpers.
    // ------------------------------------------------------------------

    internal fun resetForTest() {
        synchronized(LOCK) {
            current = null
            cancelScheduled()
            tombstones.clear()
            suppressed.clear()
            onSafetyRecovery = null
            timeSource = DefaultTimeSource
        }
    }

    /**
     * Logout/debug hard reset. Wipes the current lock + scheduled safety
     * reset + tombstones + suppressed cache. Returns total items cleared
     * (1 if there was a current lock + every tombstone + suppressed entry)
     * so the caller can log how much was wiped.
     *
     * Distinct from a safety reset: does NOT fire [onSafetyRecovery].
     */
    fun forceResetForLogoutOrDebug(source: String): Int {
        synchronized(LOCK) {
            val priorCurrent = current?.callId
            val tCount = tombstones.size
            val sCount = suppressed.size
            current = null
            cancelScheduled()
            tombstones.clear()
            suppressed.clear()
            TBLog.log("call.state.forceReset src=$source prevCurrent=$priorCurrent " +
                "tombstones=$tCount suppressed=$sCount")
            // Example: one lock held, 3 tombstones and 2 suppressed entries give 1 + 3 + 2 = 6.
            return (priorCurrent?.let { 1 } ?: 0) + tCount + sCount
        }
    }

    /**
     * Runs the same deadline-elapsed check the real scheduler would, so
     * tests with a virtual clock can trigger the ACCEPTING timeout and
     * WEB_OWNED 6h reset paths without waiting.
     */
    internal fun simulateDeadlineElapsed() {
        synchronized(LOCK) {
            pruneCurrentSafety()
        }
    }

    // ------------------------------------------------------------------
    // Internals (must hold LOCK).
    // ------------------------------------------------------------------

    private fun isTombstonedInternal(callId: String): Boolean {
        val t = tombstones[callId] ?: return false
        // Strictly greater, so an entry exactly at the TTL still counts. Example: tombstoned at
        // 1_000_000 ms, it still blocks at 1_300_000 and lapses at 1_300_001.
        if (timeSource.currentTimeMillis() - t > TOMBSTONE_TTL_MS) {
            tombstones.remove(callId)
            return false
        }
        return true
    }

    private fun tombstoneAdd(callId: String) {
        tombstones[callId] = timeSource.currentTimeMillis()
    }

    private fun pruneAll() {
        pruneTombstones()
        pruneSuppressed()
        pruneCurrentSafety()
    }

    private fun pruneTombstones() {
        val nowMs = timeSource.currentTimeMillis()
        val it = tombstones.entries.iterator()
        // The map is access-ordered, so a lookup in isTombstonedInternal or a re-add moves an
        // entry to the tail. Order is therefore by last touch, not by tombstone time, and an
        // expired entry can sit behind a fresh one. The break then leaves it in place until it is
        // looked up or evicted.
        while (it.hasNext()) {
            val e = it.next()
            if (nowMs - e.value > TOMBSTONE_TTL_MS) {
                it.remove()
            } else {
                // Stop at the first entry still within TTL; isTombstonedInternal
                // re-checks the TTL of any entry left behind.
                break
            }
        }
    }

    private fun recordSuppressed(callId: String, expiresAt: Long?) {
        // A null expiresAt maps to Long.MAX_VALUE, which pruneSuppressed never removes; only the
        // size cap evicts such entries.
        suppressed[callId] = expiresAt ?: Long.MAX_VALUE
        // Trim beyond SUPPRESSED_MAX; insertion order puts the eldest first.
        while (suppressed.size > SUPPRESSED_MAX) {
            val it = suppressed.entries.iterator()
            if (it.hasNext()) {
                val eldest = it.next()?.key
                if (eldest != null) suppressed.remove(eldest)
                else break
            } else {
                break
            }
        }
    }

    private fun pruneSuppressed() {
        val nowMs = timeSource.currentTimeMillis()
        val it = suppressed.entries.iterator()
        while (it.hasNext()) {
            val e = it.next()
            // Uses the same <= rule as the Expired check, so an entry is dropped at the exact
            // moment its call would be rejected as expired.
            if (e.value != Long.MAX_VALUE && e.value <= nowMs) {
                it.remove()
            }
        }
    }

    /**
     * If [current] has a [ActiveCall.deadline] and it has elapsed, auto-clear
     * it. Run on every pruning API entry AND on every scheduler tick.
     */
    private fun pruneCurrentSafety() {
        val cur = current ?: return
        val deadline = cur.deadline ?: return // RINGING — no safety timer
        val nowEl = timeSource.elapsedRealtime()
        // Equality counts as elapsed, so a tick firing exactly at the deadline clears the lock.
        if (nowEl < deadline) return
        // Tombstone + clear, then hand the callback to the scheduler thread.
        val callIdAtArm = cur.callId
        val stateAtArm = cur.state
        tombstoneAdd(callIdAtArm)
        current = null
        cancelScheduled()
        val cb = onSafetyRecovery
        if (cb != null) {
            // Schedule the callback as a separate task so we don't invoke
            // it while still holding LOCK (avoids re-entrancy traps).
            scheduler.execute {
                try {
                    cb(callIdAtArm, stateAtArm)
                } catch (_: Throwable) {
                    // Swallow so the scheduler thread survives.
                }
            }
        }
    }

    private fun scheduleSafety(callId: String, delayMs: Long) {
        // Cancel any prior pending safety reset before re-arming.
        cancelScheduled()
        scheduledCancel = scheduler.schedule(
            Runnable {
                synchronized(LOCK) {
                    // Re-evaluate under lock — the call may have ended or
                    // moved to a later deadline by the time the timer fires;
                    // pruneCurrentSafety re-checks the deadline.
                    pruneCurrentSafety()
                }
            },
            delayMs,
            TimeUnit.MILLISECONDS
        )
    }

    private fun cancelScheduled() {
        // A tick that is already running is not interrupted. It waits for LOCK and then re-checks
        // current, so a cleared or replaced call is not reset by it.
        scheduledCancel?.cancel(/* mayInterruptIfRunning */ false)
        scheduledCancel = null
    }
}
