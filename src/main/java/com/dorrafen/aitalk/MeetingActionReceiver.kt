package com.dorrafen.aitalk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives Accept/Decline taps on the meeting notification and hands them to the
 * ring state and the live activity.
 */
class MeetingActionReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context?, intent: Intent?) {
        if (ctx == null || intent == null) return
        // A missing extra becomes "" and is rejected by the blank check below.
        val uuid = intent.getStringExtra(EXTRA_UUID) ?: ""
        // A button tap always carries the uuid we stamped; anything without one
        // must not become a meeting action.
        if (uuid.isBlank()) {
            TBLog.log("meeting.action REJECTED — no uuid")
            return
        }
        when (intent.action) {
            ACTION_ACCEPT -> {
                TBLog.log("meeting.accept meeting_uuid=$uuid")
                // On a successful claim, the claim's own uuid is used, falling back to the tapped
                // uuid when it is null.
                val claim = MeetingRing.claimForAccept(ctx, uuid)
                if (claim.claimed) {
                    // The page joins with the PIN the claim carries.
                    MainActivity.meetingAcceptIfLive(claim.meetingUuid ?: uuid, claim.meetingPw)
                } else {
                    // The ring could not be claimed for this uuid.
                    MainActivity.meetingEndedIfLive(uuid)
                }
            }
            ACTION_DECLINE -> {
                TBLog.log("meeting.decline meeting_uuid=$uuid")
                // Relay FIRST and UNCONDITIONALLY. The page-side runs only when no other
                // meeting is ringing, since it is not provably scoped to this uuid.
                val claim = MeetingRing.claimForDecline(ctx, uuid)
                // goAsync keeps this broadcast alive after onReceive returns until the
                // PendingResult is finished. It is handed to the relay that uses it.
                val pending = goAsync()
                MeetingDecline.notifyInviter(ctx, claim.callId, uuid, "notif-action", pending)
                // The inviter is notified whether or not the page-side decline runs.
                if (claim.otherRinging) {
                    TBLog.log("meeting.decline page-side SKIPPED meeting_uuid=$uuid — a different meeting is ringing and aitalkDecline is not provably uuid-scoped")
                } else {
                    MainActivity.meetingDeclineIfLive(uuid)
                }
            }
            else -> {
                TBLog.log("meeting.action UNKNOWN action=${intent.action}")
                // Logged so an unknown action is visible rather than vanishing. Nothing is delivered.
            }
        }
    }

    /**
     * These strings must match the actions and extra on the notification's intents, or taps fall
     * into the unknown or no-uuid branches.
     */
    companion object {
        const val ACTION_ACCEPT = "com.dorrafen.aitalk.MEETING_ACCEPT"
        const val ACTION_DECLINE = "com.dorrafen.aitalk.MEETING_DECLINE"
        const val EXTRA_UUID = "meeting_uuid"
    }
}
