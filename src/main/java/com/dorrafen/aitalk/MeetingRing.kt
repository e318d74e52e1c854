package com.dorrafen.aitalk

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationManagerCompat

/**
 * The one ringing meeting invite. A push rings it (notification on
 * [NotificationChannels.MEETING], the full-screen [IncomingMeetingActivity],
 * [MeetingRingtone] and the pending badge) until it is claimed by an accept or
 * decline, or the ring window passes. All state is guarded by the object lock.
 */
object MeetingRing {

    /**
     * Outcome of a claim. [claimed] is true only for the ringing uuid; [otherRinging] says a
     * different meeting is still ringing.
     */
    class Claim(val claimed: Boolean, val meetingUuid: String?, val meetingPw: String?, val callId: String?, val otherRinging: Boolean)

    private const val NOTIF_ID = 2005
    private const val RING_WINDOW_MS = 30_000L

    private class Ringing(val uuid: String, val meetingPw: String?, val callId: String)

    private var ringing: Ringing? = null
    private var autoDismiss: Runnable? = null
    private val handler = Handler(Looper.getMainLooper())

    /** An incoming meeting push: ring it unless it already rings or another meeting does. */
    @Synchronized
    fun onPush(ctx: Context, uuid: String, callerName: String, callerIdx: String, roomName: String, meetingPw: String?, callId: String) {
        val cur = ringing
        if (cur != null && cur.uuid == uuid) {
            TBLog.log("meeting.ring DUP meeting_uuid=$uuid — no-op")
            return
        }
        // Like the 1:1 ring, one invite rings at a time; a second meeting is not rung.
        if (cur != null) {
            TBLog.log("meeting.ring BUSY new=$uuid current=${cur.uuid} — not rung")
            return
        }
        ringing = Ringing(uuid, meetingPw, callId)
        TBLog.log("meeting.ring START meeting_uuid=$uuid call_id=$callId caller_idx=$callerIdx hasRoom=${roomName.isNotBlank()} hasPw=${meetingPw != null}")

        // Request code 0 for both: the actions keep the two PendingIntents apart, and
        // FLAG_UPDATE_CURRENT refreshes the uuid extra for a later ring.
        val accept = PendingIntent.getBroadcast(ctx, 0, action(ctx, MeetingActionReceiver.ACTION_ACCEPT, uuid),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val decline = PendingIntent.getBroadcast(ctx, 0, action(ctx, MeetingActionReceiver.ACTION_DECLINE, uuid),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val sheet = IncomingMeetingActivity.intent(ctx, uuid, callerName, roomName, -1)
        val fullScreen = PendingIntent.getActivity(ctx, 0, sheet,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val (n, callStyle) = RingNotification.buildIncomingRing(
            ctx, NotificationChannels.MEETING, ctx.getString(R.string.conf_ring_title), callerName,
            accept, decline, fullScreen,
        )
        try {
            NotificationManagerCompat.from(ctx).notify(NOTIF_ID, n)
            TBLog.log("meeting.ring.notif POSTED meeting_uuid=$uuid callStyle=$callStyle")
        } catch (e: SecurityException) {
            TBLog.log("meeting.ring.notif DENIED meeting_uuid=$uuid — POST_NOTIFICATIONS not granted")
        }
        // Started directly as well; where the platform refuses a background start the
        // full-screen intent is the surface.
        runCatching { ctx.startActivity(sheet) }
            .onFailure { TBLog.log("meeting.ring.screen START-FAILED cls=${it.javaClass.simpleName}") }
        MeetingRingtone.start(ctx)
        ConferenceState.setPending(true, "meeting-ring")

        val app = ctx.applicationContext
        val r = Runnable { dismiss(app, uuid) }
        autoDismiss = r
        handler.postDelayed(r, RING_WINDOW_MS)
    }

    /** The first non-blank of the pushed password fields, or null. */
    fun normalizeMeetingPw(a: String?, b: String?, c: String?): String? =
        listOf(a, b, c).firstOrNull { !it.isNullOrBlank() }

    fun claimForAccept(ctx: Context, uuid: String): Claim = claim(ctx, uuid, "accept")

    fun claimForDecline(ctx: Context, uuid: String): Claim = claim(ctx, uuid, "decline")

    /** Takes the ring when [uuid] is the ringing meeting and stops it. */
    @Synchronized
    private fun claim(ctx: Context, uuid: String, why: String): Claim {
        val cur = ringing
        if (cur == null || cur.uuid != uuid) {
            TBLog.log("meeting.ring claim MISS why=$why meeting_uuid=$uuid ringing=${cur?.uuid ?: "none"}")
            return Claim(false, null, null, null, cur != null)
        }
        TBLog.log("meeting.ring CLAIMED why=$why meeting_uuid=$uuid")
        stopRing(ctx, why)
        return Claim(true, cur.uuid, cur.meetingPw, cur.callId, false)
    }

    /** The ring window passed: stop the ring if [uuid] still rings. */
    @Synchronized
    private fun dismiss(ctx: Context, uuid: String) {
        if (ringing?.uuid != uuid) return
        TBLog.log("meeting.ring AUTO-DISMISS meeting_uuid=$uuid after ${RING_WINDOW_MS / 1000}s")
        stopRing(ctx, "auto-dismiss")
    }

    /** Ringtone, notification, sheet and badge go; caller holds the lock. */
    private fun stopRing(ctx: Context, why: String) {
        ringing = null
        autoDismiss?.let { handler.removeCallbacks(it) }
        autoDismiss = null
        MeetingRingtone.stop(ctx)
        NotificationManagerCompat.from(ctx).cancel(NOTIF_ID)
        IncomingMeetingActivity.finishIfShowing(why)
        ConferenceState.setPending(false, why)
    }

    private fun action(ctx: Context, action: String, uuid: String): Intent =
        Intent(ctx, MeetingActionReceiver::class.java)
            .setAction(action)
            .putExtra(MeetingActionReceiver.EXTRA_UUID, uuid)
            .setPackage(ctx.packageName)
}
