package com.dorrafen.aitalk

import android.content.Context

/**
 * Hands ownership of incoming-call ringing between native code and the page.
 * Native owns the ring until the page ACKs it:
 *   1. page `ringing` + callId A → native rings + remember(A)
 *   2. page ACKs → [grantToPage]: the page owns A.
 *   3. the page's ring is over → [revoke]: one-shot.
 *      If instead the app is backgrounded → [onBackgrounded]: the lease
 *      ends and native re-rings right away from the cached params.
 *
 * Call-id scoped everywhere: a revoke for call A never releases a lease
 * held for call B. All state is guarded by one lock.
 */
object RingLease {
    data class RingParams(
        val callId: String,
        val callerName: String,
        val callerIdx: String?,
        val expiresAt: Long,   // epoch ms
        val callType: String?,
        val avatarUrl: String?,
    )

    private val LOCK = Any()
    private var params: RingParams? = null   // last page-delivered ring parameters
    private var leasedCallId: String? = null // non-null while the page owns the ring

    /** A page `ringing` was just received — cache params for a later re-arm. */
    fun remember(p: RingParams) {
        synchronized(LOCK) {
            params = p
            // A new ring ends any earlier lease, so the page must ACK again before a backgrounded
            // app can re-ring, and a stale lease never re-arms with these params.
            leasedCallId = null
            TBLog.log("ring.lease.remember id=${p.callId} exp=${p.expiresAt}")
        }
    }

    /** The page ACKed ownership of [callId]: native stands down until [revoke]
     *  or [onBackgrounded]. No-op + log if [callId] isn't the cached call. */
    fun grantToPage(callId: String) {
        synchronized(LOCK) {
            val p = params
            // A lease is granted only for the call whose params are cached, because onBackgrounded
            // needs those params to re-ring the same call.
            if (p == null || p.callId != callId) {
                TBLog.log(
                    "ring.lease GRANT-NOOP id=$callId params=${p?.callId ?: "none"}" +
                        " — nothing to re-arm (usual cause: already accepted, params revoked)"
                )
                return
            }
            leasedCallId = callId
            TBLog.log("ring.lease GRANTED id=$callId — page owns ring, native torn down, re-arm ARMED")
        }
    }

    /** The page's ring is over. If [callId] matches the leased call, the lease
     *  and the cached params are dropped; a lease for another call is left
     *  alone. If no lease is held but [callId] is the cached ring, only the
     *  cached params are dropped. */
    fun revoke(callId: String, why: String) {
        synchronized(LOCK) {
            val leased = leasedCallId
            when {
                leased != null && leased == callId -> {
                    leasedCallId = null
                    params = null
                    TBLog.log("ring.lease REVOKED id=$callId why=$why")
                }
                leased != null -> TBLog.log(
                    "ring.lease revoke IGNORED id=$callId leased=$leased why=$why" +
                        " (call-scope protection)"
                )
                else -> {
                    // With no lease held, only a revoke naming the cached call drops its params. A
                    // revoke for any other call leaves them in place.
                    if (params?.callId == callId) params = null
                }
            }
        }
    }

    /** App backgrounded: if a lease is standing, end it and re-ring natively
     *  while the call is still ringing and not expired. */
    fun onBackgrounded(ctx: Context) {
        // The lease is cleared under the lock before any check below runs, so the re-arm is
        // one-shot. A second call returns at once even if this re-ring is skipped.
        val p = synchronized(LOCK) {
            // No lease means native still owns the ring, so there is nothing to re-arm.
            val leased = leasedCallId ?: return
            val cached = params
            if (cached == null || cached.callId != leased) {
                // Clear the lease rather than ring without parameters.
                leasedCallId = null
                TBLog.log("ring.lease REARM-SKIPPED id=$leased reason=params_lost")
                return
            }
            leasedCallId = null
            cached
        }

        // Re-ring only if this call is still the one ringing.
        val current = CallStateMachine.currentCallId()
        val state = CallStateMachine.currentState()
        if (current != p.callId || state != CallStateMachine.State.RINGING) {
            TBLog.log(
                "ring.lease REARM-SKIPPED id=${p.callId} current=$current" +
                    " state=$state reason=not_ringing"
            )
            return
        }
        val now = System.currentTimeMillis()
        // expiresAt is epoch ms, and reaching it exactly counts as expired.
        if (now >= p.expiresAt) {
            TBLog.log("ring.lease REARM-SKIPPED id=${p.callId} reason=expired exp=${p.expiresAt} now=$now")
            return
        }
        // Skip the re-ring if the notification can't be presented.
        val result = NotificationPresentability.check(ctx)
        if (result != NotificationPresentability.Result.OK) {
            TBLog.log("ring.lease REARM-SKIPPED id=${p.callId} reason=unpresentable.$result")
            return
        }
        TBLog.log("ring.lease REARM id=${p.callId} state=$state — app backgrounded while page held ring")
        IncomingCallDispatcher.startRingService(ctx, p, "lease-rearm")
    }
}
