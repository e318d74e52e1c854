/*
 * Shows a full-screen accept/decline sheet for an incoming meeting and turns each tap, or Back,
 * into a broadcast to MeetingActionReceiver that carries the meeting uuid, then finishes. The
 * companion builds the launch Intent and holds a static reference to the live instance, so
 * finishIfShowing and isShowing can act on it from outside. onCreate sets that reference and
 * onDestroy clears it only if it still points at the same instance. A launch without a uuid
 * finishes at once without drawing the sheet.
 */
package com.dorrafen.aitalk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Full-screen Accept / Decline sheet for an incoming meeting, with its own
 * accent colour and texts. Actions are sent to [MeetingActionReceiver].
 */
class IncomingMeetingActivity : Activity() {

    companion object {
        private const val ACCENT = "#7C3AED"
        const val EXTRA_UUID   = "meeting_uuid"
        const val EXTRA_CALLER = "caller_name"
        const val EXTRA_ROOM   = "room_name"
        const val EXTRA_ONLINE = "online"

        /**
         * Volatile so that the write in onCreate and the clear in onDestroy are seen by threads
         * that call finishIfShowing or isShowing.
         */
        @Volatile private var live: IncomingMeetingActivity? = null

        fun intent(ctx: Context, uuid: String, caller: String, room: String, online: Int): Intent =
            Intent(ctx, IncomingMeetingActivity::class.java)
                // NEW_TASK | CLEAR_TOP
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_UUID, uuid)
                .putExtra(EXTRA_CALLER, caller)
                .putExtra(EXTRA_ROOM, room)
                .putExtra(EXTRA_ONLINE, online)

        /**
         * Finish the sheet if one is showing; [why] is only logged.
         */
        fun finishIfShowing(why: String) {
            val a = live ?: run {
                TBLog.log("meeting.screen finish SKIPPED why=$why — not showing")
                return
            }
            // The instance captured in a is finished even if onDestroy clears live before this
            // block runs.
            a.runOnUiThread {
                TBLog.log("meeting.screen FINISH why=$why meeting_uuid=${a.uuid}")
                a.finish()
            }
        }

        val isShowing: Boolean get() = live != null
    }

    /**
     * Accept and decline send this value as it is; the blank check in onCreate ensures neither can
     * be reached with an empty uuid.
     */
    private var uuid: String = ""

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleStash.wrap(newBase))
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        live = this
        uuid   = intent?.getStringExtra(EXTRA_UUID) ?: ""
        val caller = intent?.getStringExtra(EXTRA_CALLER)?.takeIf { it.isNotBlank() }
            ?: getString(R.string.conf_ring_unknown_caller)
        val room   = intent?.getStringExtra(EXTRA_ROOM) ?: ""
        // A value of -1 means no count was sent, and roomLabel then shows the bare room name. For
        // example, room "Design" with online 3 gets the formatted online text, while online -1
        // gives just "Design".
        val online = intent?.getIntExtra(EXTRA_ONLINE, -1) ?: -1

        // Fail closed: accept/decline are keyed by uuid, so a ring without one
        // cannot be answered.
        if (uuid.isBlank()) {
            TBLog.log("meeting.screen REFUSED — no uuid in intent")
            finish()
            return
        }

        TBLog.log("meeting.screen CREATED meeting_uuid=$uuid hasRoom=${room.isNotBlank()} online=$online")

        setContentView(RingBoardUi.build(
            ctx         = this,
            logoRes     = R.mipmap.ic_launcher,
            title       = getString(R.string.conf_ring_title),
            caller      = caller,
            invites     = getString(R.string.conf_ring_invites) +
                          (if (room.isNotBlank()) "  ·  " + roomLabel(room, online) else ""),
            accentHex   = ACCENT,
            declineText = getString(R.string.conf_ring_decline),
            acceptText  = getString(R.string.conf_ring_accept),
            onDecline   = { decline() },
            onAccept    = { accept() },
        ))
    }

    /** Room name with the online count, or just the room name when the count is unknown. */
    private fun roomLabel(room: String, online: Int): String =
        if (online >= 0) getString(R.string.conf_ring_room_online, room, getString(R.string.conf_ring_online, online)) else room

    private fun accept() {
        TBLog.log("meeting.screen ACCEPT tapped meeting_uuid=$uuid")
        // The explicit component and setPackage address this broadcast only to
        // MeetingActionReceiver in this app.
        sendBroadcast(
            Intent(this, MeetingActionReceiver::class.java)
                .setAction("com.dorrafen.aitalk.MEETING_ACCEPT")
                .putExtra(EXTRA_UUID, uuid)
                .setPackage(packageName)
        )
        // sendBroadcast returns without waiting for the receiver, so the sheet closes whatever the
        // receiver does.
        finish()
    }

    private fun decline() {
        TBLog.log("meeting.screen DECLINE tapped meeting_uuid=$uuid")
        sendBroadcast(
            Intent(this, MeetingActionReceiver::class.java)
                .setAction("com.dorrafen.aitalk.MEETING_DECLINE")
                .putExtra(EXTRA_UUID, uuid)
                .setPackage(packageName)
        )
        finish()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Back is treated as decline.
        TBLog.log("meeting.screen BACK -> treated as decline meeting_uuid=$uuid")
        decline()
    }

    override fun onDestroy() {
        // With CLEAR_TOP, a newer sheet may already have set live before this onDestroy runs, so
        // only a reference to this instance is cleared.
        if (live === this) live = null
        super.onDestroy()
    }
}
