package com.dorrafen.aitalk

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/**
 * Single owner of the native 1:1-call decision logic.
 *
 * This object contains no Android UI code of its own: it never launches an
 * Activity and never sets up a BroadcastReceiver.
 *
 * It operates only on state machine decisions and dispatches to:
 *   - RingtoneService (FGS start) — the ringing entry point.
 *   - MainActivity.notifyCallEndedIfLive — so the page learns about a call
 *     that is over.
 *
 * End-reason routing is decided from machine-readable source/reason codes
 * ([meansCallIsOver] / [classify]), never from display strings.
 */
object IncomingCallDispatcher {

    const val ACTION_ACCEPT = "com.dorrafen.aitalk.ACTION_ACCEPT"
    const val ACTION_DECLINE = "com.dorrafen.aitalk.ACTION_DECLINE"
    const val ACTION_DISMISS = "com.dorrafen.aitalk.ACTION_DISMISS"
    const val ACTION_GROUP_ANSWER = "com.dorrafen.aitalk.ACTION_GROUP_ANSWER"

    const val EXTRA_AVATAR_URL = "avatar_url"
    const val EXTRA_CALLER_IDX = "caller_idx"
    const val EXTRA_CALLER_NAME = "caller_name"
    const val EXTRA_CALL_ID = "call_id"
    const val EXTRA_CALL_TYPE = "call_type"
    const val EXTRA_EXPIRES_AT = "expires_at"

    /* ───────────────── Public API ───────────────── */

    /**
     * Result of an attempt to terminate a call, logged by the caller to tell
     * "ended current call" apart from a stale post.
     */
    enum class EndResult {
        ENDED_CURRENT,             // requested callId was current; full teardown done
        STALE_DIFFERENT_CURRENT,    // a different call is still current
        NO_CURRENT_NATIVE_STATE     // no call was current
    }

    /* Notification id of the ringing foreground service. */
    const val NOTIF_ID_RINGING = 2001

    /* A status that actually ends the call is forwarded to the page
       (notifyCallEndedIfLive); anything not on these lists is inert to the page. */

    /* Source prefixes that always mean the call is over. */
    private val OVER_PREFIXES = setOf("decline", "timeout", "dismiss")

    /* 'end:<reason>' reasons that always mean the call is over. */
    private val OVER_END_REASONS = setOf(
        "cancelled", "timeout", "declined", "busy", "ring_stop", "group_ring_stop",
        "call:decline", "call:cancel", "call:hangup", "call:busy",
        "page-end",
        "expired-at-service-start", "expired-post-startForeground",
        "reconcile:doorbell", "reconcile:reconnect", "reconcile:blocked-clear"
    )

    /* 'end:<reason>' reasons that are known but do not mean the call is over.
       Used only for classification logging. */
    private val KNOWN_NOT_OVER = setOf("answered", "answered_elsewhere", "no_answer")

    /**
     * Whether a terminate() with this source should be forwarded to the page.
     * Default-closed: anything not on the over lists is inert.
     */
    internal fun meansCallIsOver(source: String): Boolean {
        // Whole source if it has no colon: "decline:notif" gives "decline", a bare "timeout" stays
        // "timeout", and "end:call:hangup" gives "end".
        val head = source.substringBefore(':')
        if (head in OVER_PREFIXES) return true           // decline/timeout/dismiss
        if (head != "end") return false
        // Only the first "end:" is stripped, so nested reasons keep their colon: "end:call:hangup"
        // gives "call:hangup", which is on the over list.
        val reason = source.removePrefix("end:")
        return reason in OVER_END_REASONS
    }

    /** Tag for TBLog: which bucket the source fell into. */
    internal fun classify(source: String): String = when {
        // Checked first, so a reason in both sets would count as OVER.
        meansCallIsOver(source) -> "OVER"
        // A source without "end:" is compared whole, so a bare "answered" also lands in the known
        // bucket.
        source.removePrefix("end:") in KNOWN_NOT_OVER -> "NOT-OVER(known)"
        else -> "INERT(unknown)"
    }

    /**
     * Dispatch an incoming-call FCM. Starts the ringing FGS if the state machine
     * accepts the call and notifications can be presented; otherwise the reason
     * is logged and nothing is started.
     */
    fun onIncomingCall(
        ctx: Context,
        callId: String,
        callerName: String,
        callerIdx: String?,
        expiresAt: Long,
        // True if the delivered FCM was priority=high; only logged.
        fcmPriorityHigh: Boolean,
        callType: String? = null,
        avatarUrl: String? = null,
    ) {
        // Synchronous native state-machine claim. Anything other than
        // Accept means the FGS must not be started.
        val decision = CallStateMachine.tryEnterRinging(callId, expiresAt)
        TBLog.log("call.state.tryEnterRinging id=$callId exp=$expiresAt decision=${decision::class.simpleName}")
        when (decision) {
            is CallStateMachine.RingDecision.IdempotentDuplicate -> {
                // Same id delivered twice; don't start two ringtone services.
                TBLog.log("call.incoming DUP id=$callId — idempotent no-op")
                return
            }
            is CallStateMachine.RingDecision.Expired -> {
                TBLog.log("call.incoming EXPIRED id=$callId expiresAt=$expiresAt now=${System.currentTimeMillis()}")
                return
            }
            is CallStateMachine.RingDecision.Tombstoned -> {
                TBLog.log("call.incoming TOMBSTONED id=$callId")
                return
            }
            is CallStateMachine.RingDecision.SuppressedBusyLocal -> {
                TBLog.log("call.incoming.suppressed_busy activeCallId=${decision.activeCallId} activeState=${decision.activeState} suppressedCallId=$callId")
                return
            }
            is CallStateMachine.RingDecision.Accept -> {
                // fall through to FGS start
            }
        }

        // A downgraded priority is only logged; the FGS start is
        // attempted anyway and its failure path ends the call.
        if (!fcmPriorityHigh) {
            TBLog.log("call.incoming DOWNGRADED_PRIORITY id=$callId — attempting FGS anyway, may be denied")
        }

        // Notification presentability pre-check. If the ring could not
        // be shown, end the call instead of starting the service.
        val pres = NotificationPresentability.check(ctx)
        // Unpresentable means the ring could not be shown. onEnded releases the Accept claim from
        // tryEnterRinging so the id does not stay ringing with no service.
        if (pres != NotificationPresentability.Result.OK) {
            // Only a log tag for whether the app was in the foreground.
            val source = if (ShellState.isForeground) "fg" else "bg"
            TBLog.log("incoming.unpresentable.$pres source=$source id=$callId — dispatcher pre-check, no service start")
            CallStateMachine.onEnded(callId)
            return
        }

        // Start the FGS via the shared startRingService entry point.
        val params = RingLease.RingParams(callId, callerName, callerIdx, expiresAt, callType, avatarUrl)
        // Recorded before the start, so the lease exists even when the start fails. terminate()
        // and acceptCall() revoke it.
        RingLease.remember(params)
        // The ringing claim was already taken by tryEnterRinging; startRingService does not take it again.
        startRingService(ctx, params, "fcm-incoming")
    }

    /**
     * Start the foreground ringing service via startForegroundService, then
     * reconcile the doorbell. SecurityException / IllegalStateException ends
     * the call (releases the state machine).
     *
     * Does NOT call CallStateMachine.tryEnterRinging; callers own that.
     */
    internal fun startRingService(ctx: Context, params: RingLease.RingParams, source: String) {
        val svc = Intent(ctx, RingtoneService::class.java).apply {
            putExtra(EXTRA_CALL_ID, params.callId)
            putExtra(EXTRA_CALLER_NAME, params.callerName)
            putExtra(EXTRA_CALLER_IDX, params.callerIdx)
            putExtra(EXTRA_EXPIRES_AT, params.expiresAt)
            putExtra(EXTRA_CALL_TYPE, params.callType)
            putExtra(EXTRA_AVATAR_URL, params.avatarUrl)
        }
        try {
            // ContextCompat uses startForegroundService where the platform has it and startService
            // otherwise.
            ContextCompat.startForegroundService(ctx, svc)
            TBLog.log("call.ringtone.startForegroundService dispatched id=${params.callId} src=$source")
            // Reached only after a successful dispatch; a failed start skips the doorbell
            // reconcile.
            CallStateReconciler.reconcile(ctx, params.callId, "doorbell")
            // Returning here is what keeps a successful start from reaching onEnded below.
            return
        } catch (e: SecurityException) {
            TBLog.log("call.ringtone.startForegroundService FAILED id=${params.callId} src=$source cls=SecurityException msg=${e.message}")
        } catch (e: IllegalStateException) {
            TBLog.log("call.ringtone.startForegroundService FAILED id=${params.callId} src=$source cls=${e.javaClass.simpleName} msg=${e.message}")
        }
        // A start-service failure ends the call (releases state).
        CallStateMachine.onEnded(params.callId)
    }

    /**
     * Native accept. Marks the call as Accepting, revokes the ring lease, then
     * tears the ringing UI down.
     *
     * Fails closed: if [expectedCallId] is not accepted by the state machine,
     * nothing is mutated.
     *
     * @return true if the accept went through; false if it was refused.
     */
    fun acceptCall(ctx: Context, expectedCallId: String, source: String): Boolean {
        // Fails closed: on refusal the lease and the ring UI are left untouched.
        val ok = CallStateMachine.markAccepting(expectedCallId)
        TBLog.log("call.accept src=$source id=$expectedCallId stateMachineOk=$ok")
        if (!ok) {
            return false
        }
        RingLease.revoke(expectedCallId, "accepted:$source")
        stopRingUi(ctx, expectedCallId, "accept:$source")
        return true
    }

    /**
     * Call declined.
     */
    fun declineCall(ctx: Context, expectedCallId: String, source: String): EndResult =
        terminate(ctx, expectedCallId, "decline:$source").also {
            TBLog.log("call.decline src=$source id=$expectedCallId result=$it")
        }

    /**
     * Ring timed out.
     */
    fun timeoutCall(ctx: Context, expectedCallId: String, source: String): EndResult =
        terminate(ctx, expectedCallId, "timeout:$source").also {
            TBLog.log("call.timeout src=$source id=$expectedCallId result=$it")
        }

    /**
     * Ring dismissed. Distinct "dismiss" source prefix so the logs tell it
     * apart from a decline.
     */
    fun dismissCall(ctx: Context, expectedCallId: String, source: String): EndResult =
        terminate(ctx, expectedCallId, "dismiss:$source").also {
            TBLog.log("call.dismiss src=$source id=$expectedCallId result=$it")
        }

    /**
     * Normal termination with a reason code; the source becomes "end:<reason>".
     * The reason is logged verbatim.
     */
    fun endCall(
        ctx: Context,
        expectedCallId: String,
        reason: String,
        src: String = "fcm-call_end",
    ): EndResult =
        terminate(ctx, expectedCallId, "end:$reason").also {
            TBLog.log("call.end src=$src id=$expectedCallId reason=$reason result=$it")
        }

    /**
     * Single implementation behind decline/timeout/dismiss/end.
     */
    private fun terminate(ctx: Context, expectedCallId: String, source: String): EndResult {
        // Read before onEnded so the stale-versus-none split below reflects the state at entry,
        // not after this end is applied.
        val preCurrent = CallStateMachine.currentCallId()
        // True only when expectedCallId was the current call. Every branch below depends on this.
        val wasCurrent = CallStateMachine.onEnded(expectedCallId)
        // Always revoke the lease for this id — even if stale or none-current.
        RingLease.revoke(expectedCallId, source)
        // Best-effort diag upload; must never break terminate().
        try {
            // Runs for stale and none-current ends as well. The Throwable is swallowed so the
            // lease revoke above and the teardown below still happen.
            DiagUploader.upload(ctx, "call-end", expectedCallId, true)
        } catch (t: Throwable) {
        }
        // A stale or none-current request stops here: its lease is revoked, but it never stops the
        // ring UI or tells the page.
        if (wasCurrent) {
            stopRingUi(ctx, expectedCallId, source)
            // Only sources that mean the call is over are forwarded to the page.
            if (meansCallIsOver(source)) {
                MainActivity.notifyCallEndedIfLive(expectedCallId, source)
            } else {
                TBLog.log(
                    "call.ended.notify INERT id=$expectedCallId source=$source " +
                    "— not on the over-list; page NOT told",
                )
            }
            return EndResult.ENDED_CURRENT
        }
        // Not current, yet something was current at entry, so a different call still owns the
        // state.
        return if (preCurrent != null) EndResult.STALE_DIFFERENT_CURRENT
               else EndResult.NO_CURRENT_NATIVE_STATE
    }

    /**
     * Stop the ringing surface for a specific callId. Does NOT touch the state
     * machine or lease — pure UI teardown.
     *
     * Call-scope protection: refuses if a different call is now current, so a
     * delayed stop request for one call cannot stop the ring of another.
     */
    fun stopRingUi(ctx: Context, expectedCallId: String, source: String) {
        val current = CallStateMachine.currentCallId()
        // With no current call the stop still goes ahead, so teardown works after onEnded has
        // released the state.
        if (current != null && current != expectedCallId) {
            TBLog.log("call.stopRingUi REFUSED src=$source expected=$expectedCallId current=$current (call-scope protection)")
            return
        }
        // Best-effort; stopService is idempotent if nothing is running.
        try {
            // The intent carries no callId, so any running ringtone service stops. The scope check
            // above is the only per-call guard.
            ctx.stopService(Intent(ctx, RingtoneService::class.java))
        } catch (_: RuntimeException) { }
        IncomingCallActivity.finishIfShowing(expectedCallId)
        TBLog.log("call.stopRingUi src=$source id=$expectedCallId")
    }

    /**
     * Logout / debug reset. Forcibly clears the state machine and stops the
     * ringing UI unconditionally.
     */
    fun forceResetForLogoutOrDebug(ctx: Context, source: String) {
        // The state machine is cleared first, so no call is current when the UI goes down.
        CallStateMachine.forceResetForLogoutOrDebug(source)
        try {
            ctx.stopService(Intent(ctx, RingtoneService::class.java))
        } catch (_: RuntimeException) { }
        // No specific callId to match: any showing incoming-call screen goes.
        IncomingCallActivity.finishAnyIfShowing()
    }

}
