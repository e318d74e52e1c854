package com.dorrafen.aitalk

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import java.util.LinkedHashSet

/**
 * Direct message / SOS push → tray notification.
 *
 * kinds: `sos` (urgent, channel `sos`), everything else is a message (channel
 * `messages`).
 *
 * Tap routing: [NotificationCompat.Builder.setContentIntent] carries the `conv_id` +
 * is-sos flag as extras ([EXTRA_CONV_ID] / [EXTRA_IS_SOS]) on a MAIN/LAUNCHER intent to
 * [MainActivity]. `conv_id` is opaque.
 *
 * Dedup: a redelivered/duplicated push carrying the same `msg_id` posts ONE
 * notification. Pushes without a `msg_id` are never deduped.
 */
internal object MessagePush {

    const val EXTRA_CONV_ID = "aitalk.conv_id"
    const val EXTRA_IS_SOS = "aitalk.is_sos"

    // Separate id bands so a chat and an SOS for the same conversation can't collide, and
    // distinct conversations get distinct ids (their last alert stays visible in the tray).
    private const val NOTIF_BASE_MSG = 3000
    private const val NOTIF_BASE_SOS = 100_000

    /** `msg_id`s already shown (in-memory dedup, bounded FIFO). A redelivery with a seen
     *  id posts nothing. */
    private val seen = LinkedHashSet<String>()
    private const val SEEN_MAX = 64

    /**
     * Pushes can arrive on several threads. Locking makes two deliveries of one msg_id post once,
     * not twice.
     */
    @Synchronized
    private fun firstSight(msgId: String): Boolean {
        // add() returns false for an id already present, so the check and the record are one
        // atomic step under the lock.
        if (!seen.add(msgId)) return false
        // Insertion order makes the first element the oldest, so this evicts FIFO down to 64. A
        // redelivery arriving after 64 newer ids is posted again.
        while (seen.size > SEEN_MAX) seen.iterator().let { it.next(); it.remove() }
        return true
    }

    fun handle(ctx: Context, data: Map<String, String>) {
        val msgId = data["msg_id"].orEmpty()
        val kind = data["kind"].orEmpty()
        val convId = data["conv_id"].orEmpty()
        val name = data["name"]?.takeIf { it.isNotBlank() }
            ?: ctx.getString(R.string.msg_unknown_sender)
        // Used only in the SHOWN trace line. Falls back to "from", then "-".
        val fromIdx = data["from_idx"]?.takeIf { it.isNotBlank() }
            ?: data["from"]?.takeIf { it.isNotBlank() } ?: "-"
        val isSos = kind == "sos"

        // An empty msg_id is never deduped — it must not enter the firstSight set, or
        // every later id-less push would be wrongly suppressed as a duplicate.
        if (msgId.isBlank()) {
            TBLog.log("msg.push NO-MSGID conv=$convId kind=$kind — posting undeduped")
        } else if (!firstSight(msgId)) {
            TBLog.log("msg.push DUPLICATE msg_id=$msgId conv=$convId — suppressed, already shown")
            return
        }

        // Only SOS shows the pushed body; a chat shows a fixed string, so message text never
        // reaches the tray.
        val body = if (isSos) data["body"]?.takeIf { it.isNotBlank() }
            ?: ctx.getString(R.string.sos_body_fallback)
        else ctx.getString(R.string.msg_new_message)
        val channel = if (isSos) NotificationChannels.SOS else NotificationChannels.MESSAGES
        // The hash is masked to 0..65535, so message ids span 3000..68535 and SOS ids
        // 100000..165535, with no overlap. A repeat alert for the same conversation reuses its id
        // and replaces the previous one.
        val id = (if (isSos) NOTIF_BASE_SOS else NOTIF_BASE_MSG) + (convId.hashCode() and 0xFFFF)

        // Stock launch (action=MAIN + LAUNCHER category); the route is carried only as extras.
        val launch = Intent(ctx, MainActivity::class.java).apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_CONV_ID, convId)
            putExtra(EXTRA_IS_SOS, isSos)
        }
        // Using id as the request code gives each conversation its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras when that id is reused.
        val tap = PendingIntent.getActivity(ctx, id, launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val b = NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(if (isSos) ctx.getString(R.string.sos_title) else name)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            // SOS reads as the loud alarm it is; messages stay a quiet chat bucket.
            .setCategory(if (isSos) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_MESSAGE)
            // PRIORITY_HIGH lets the notification peek heads-up on pre-channel devices.
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(tap)
        // Never ongoing: an SOS notification is a transient alert, shown in full on the lockscreen.
        if (isSos) b.setOngoing(false).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        val n = b.build()

        try {
            // Refuse to report success when notifications are off — log it instead.
            if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) {
                TBLog.log("msg.push BLOCKED conv=$convId kind=$kind — notifications disabled for the app")
                return
            }
            NotificationManagerCompat.from(ctx).notify(id, n)
            // Content-free trace: who/kind/which msg got a tray notification,
            // channel=sos distinguishes the urgent path.
            TBLog.log("msg.push SHOWN id=$id conv=$convId from_idx=$fromIdx kind=${kind.ifBlank { "msg" }} msg_id=$msgId channel=$channel")
        } catch (e: SecurityException) {
            // POST_NOTIFICATIONS denied (Android 13+) — drop the alert rather than crash.
            TBLog.log("msg.push DENIED conv=$convId — POST_NOTIFICATIONS not granted")
        } catch (t: Throwable) {
            // Any other failure is logged and swallowed, so a failed post never propagates to the
            // push caller.
            TBLog.log("msg.push FAILED conv=$convId cls=${t.javaClass.simpleName}")
        }
    }
}
