package com.dorrafen.aitalk

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class AiTalkFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val LEGACY_MAX_AGE_MS = 45_000L // 45 seconds for legacy messages
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Store the new token and let the page know if it has already loaded.
        TBLog.log("fcm.onNewToken len=${token.length}")
        // The token is stored before notifying so the page reads the new value.
        ShellState.fcmToken = token
        MainActivity.notifyFcmTokenReadyIfPageLoaded()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // A missing type falls through to the unknown branch and is only logged.
        val type = message.data["type"] ?: "(none)"
        val vRaw = message.data["v"]
        val prio = message.priority
        val origPrio = message.originalPriority
        val sentTime = message.sentTime
        val ttl = message.ttl

        TBLog.log("fcm.onMessageReceived type=$type v=${vRaw ?: "absent"} prio=$prio origPrio=$origPrio sentTime=$sentTime ttl=$ttl from=${message.from}")

        when (type) {
            "incoming_call" -> handleIncomingCall(message, vRaw, sentTime, ttl, prio)
            "call_end" -> handleCallEnd(message, vRaw)
            "msg" -> MessagePush.handle(applicationContext, message.data)
            else -> {
                TBLog.log("fcm.onMessageReceived UNKNOWN type=$type v=${vRaw ?: "absent"} data-keys=${message.data.keys}")
            }
        }
    }

    /**
     * Handle incoming_call with strict v1 payload validation.
     *
     * v1 (v:"1"): requires call_id + expires_at. Ignores sentTime for expiry.
     *             Rejected if expires_at missing, malformed, or already in the past.
     * legacy (v==null): compatibility fallback.
     *             Accepts if sentTime fresh OR missing; marks as test_compat_flag.
     */
    private fun handleIncomingCall(msg: RemoteMessage, vRaw: String?, sentTime: Long, ttl: Int, prio: Int) {
        val callId = msg.data["call_id"]
        // Blank or over-long IDs are dropped before any version check. Both call handlers apply
        // the same limit of 128.
        if (callId.isNullOrBlank() || callId.length > 128) {
            TBLog.log("fcm.incoming_call REJECT reason=malformed_call_id v=${vRaw ?: "absent"} len=${callId?.length}")
            return
        }
        val callerName = msg.data["caller_name"] ?: "Unknown caller"
        val callerIdx = msg.data["caller_idx"]
        val callTypeRaw = msg.data["call_type"]
        val avatarUrl = msg.data["avatar_url"]

        // Only an absent "v" is legacy. Any other value except "1" is rejected, including an empty
        // string.
        val isLegacy = vRaw == null
        val isV1 = vRaw == "1"

        // ── Payload validation ──
        val effectiveExpiresAt: Long
        if (isLegacy) {
            // Legacy: accept if sentTime is fresh OR missing.
            // Marked as test_compat_flag in the logs.
            val legacyExp = deriveLegacyExpiry(callId, sentTime, ttl)
            if (legacyExp == null) return
            effectiveExpiresAt = legacyExp
        } else if (isV1) {
            // v1 strict: expires_at is authoritative; do NOT use sentTime for expiry.
            val expiresAtStr = msg.data["expires_at"]
            val parsed = expiresAtStr?.toLongOrNull()
            if (parsed == null) {
                TBLog.log("call.payload.v1_rejected reason=missing_or_malformed_expires_at callId=$callId raw=$expiresAtStr")
                return
            }
            // The device clock is compared against the sender's expires_at. The expiry must be
            // strictly in the future.
            if (parsed <= System.currentTimeMillis()) {
                TBLog.log("call.payload.v1_rejected reason=expired callId=$callId expiresAt=$parsed now=${System.currentTimeMillis()}")
                return
            }
            effectiveExpiresAt = parsed
        } else {
            // Unknown version — reject.
            TBLog.log("call.payload.rejected reason=unsupported_or_malformed_v callId=$callId vRaw=$vRaw")
            return
        }

        val kind = msg.data["kind"]
        // Meeting pushes must still pass the version and expiry checks above. The expiry and
        // priority are not passed on to MeetingRing.
        if (kind == "meeting") {
            val meetingUuid = msg.data["meeting_uuid"]
            if (meetingUuid.isNullOrBlank()) {
                TBLog.log("fcm.meeting REJECT reason=missing_meeting_uuid callId=$callId")
                return
            }
            MeetingRing.onPush(
                applicationContext,
                meetingUuid,
                callerName,
                callerIdx ?: "",
                msg.data["room_name"] ?: "",
                MeetingRing.normalizeMeetingPw(msg.data["meetingPw"], msg.data["meeting_pw"], msg.data["pw"]),
                callId,
            )
            return
        }

        // Only delivered high priority counts. A message sent high but delivered at lower priority
        // is treated as not high.
        val isHighPriority = prio == RemoteMessage.PRIORITY_HIGH
        IncomingCallDispatcher.onIncomingCall(applicationContext, callId, callerName, callerIdx, effectiveExpiresAt, isHighPriority, callTypeRaw, avatarUrl)
    }

    /**
     * Handle call_end with strict payload validation.
     *
     * v1 (v:"1"): requires call_id.
     * legacy (v==null): compatibility fallback.
     */
    private fun handleCallEnd(msg: RemoteMessage, vRaw: String?) {
        val callId = msg.data["call_id"]
        if (callId.isNullOrBlank() || callId.length > 128) {
            TBLog.log("fcm.call_end REJECT reason=malformed_call_id v=${vRaw ?: "absent"} len=${callId?.length}")
            return
        }
        val isLegacy = vRaw == null
        // A call_end has no expiry, so a legacy end is accepted whatever its age.
        if (isLegacy) {
            // Legacy: mark as compat; accept regardless of sentTime.
            TBLog.log("call.payload.legacy_call_end_accepted callId=$callId (test_compat_flag)")
        } else if (vRaw != "1") {
            TBLog.log("call.payload.call_end_rejected reason=unsupported_or_malformed_v callId=$callId vRaw=$vRaw")
            return
        }
        val reason = msg.data["reason"] ?: "unknown"
        IncomingCallDispatcher.endCall(applicationContext, callId, reason)
    }

    /**
     * Compute effective expiry for a legacy (v absent) message.
     *
     *   - sentTime missing (0): accepted with a test_compat_flag so the absence is visible in logs.
     *   - sentTime present: normal expiry check applies.
     */
    private fun deriveLegacyExpiry(callId: String, sentTime: Long, ttl: Int): Long? {
        // A sentTime of zero or less counts as missing. Expiry is then measured from local
        // receipt, not from sending.
        if (sentTime <= 0) {
            // sentTime missing — accept with a conservative now+45s expiry.
            val expiry = System.currentTimeMillis() + LEGACY_MAX_AGE_MS
            TBLog.log("call.payload.legacy_accepted callId=$callId sentTime=missing effectiveExpiry=$expiry (test_compat_flag)")
            return expiry
        }
        // Stale-check: expiry is sentTime + min(ttl in ms capped at 60s, max age).
        val ttlMs = (ttl * 1000L).coerceAtMost(60_000L)
        val maxDeliverable = sentTime + ttlMs
        // Example: sentTime=100000, ttl=30 gives min(145000, 130000)=130000. With ttl=120 the
        // result is min(145000, 160000)=145000.
        val effectiveExpiry = minOf(sentTime + LEGACY_MAX_AGE_MS, maxDeliverable)
        val now = System.currentTimeMillis()
        if (effectiveExpiry <= now) {
            TBLog.log("call.payload.legacy_rejected reason=expired callId=$callId sentTime=$sentTime effectiveExpiry=$effectiveExpiry now=$now")
            return null
        }
        TBLog.log("call.payload.legacy_accepted callId=$callId sentTime=$sentTime effectiveExpiry=$effectiveExpiry")
        return effectiveExpiry
    }

}
