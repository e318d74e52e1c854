package com.dorrafen.aitalk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager

/**
 * The one place every notification channel is declared (importance / sound / vibration /
 * lockscreen visibility).
 *
 * Channel ids are frozen: a rename would orphan channels that a reinstall never deletes.
 */
object NotificationChannels {
    /**
     * These ids are referenced by MessagePush and NotificationPresentability. Keep every lookup on
     * these constants.
     */
    const val CALLS = "calls"
    const val MESSAGES = "messages"
    const val MEETING = "meeting"
    const val SOS = "sos"
    const val TRANSFER = "transfer"
    const val SHARE_PREP = "share_prep"

    /**
     * Idempotent: safe to call every process start (creating an existing channel only
     * updates its name/description).
     */
    fun ensureAll(ctx: Context) {
        // Without a NotificationManager no channel is created, and posts to these ids will not
        // appear.
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return

        // Incoming calls: high importance, no channel sound, vibrate, shown on the lockscreen.
        nm.createNotificationChannel(
            NotificationChannel(CALLS, ctx.getString(R.string.chan_calls_name), NotificationManager.IMPORTANCE_HIGH).apply {
                description = ctx.getString(R.string.chan_calls_desc)
                // Passing null removes the channel sound; without it the default notification
                // sound would play.
                setSound(null, null)
                enableVibration(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
        )

        // Chat messages: high importance, default sound, vibrate, private on the lockscreen.
        nm.createNotificationChannel(
            NotificationChannel(MESSAGES, ctx.getString(R.string.chan_messages_name), NotificationManager.IMPORTANCE_HIGH).apply {
                description = ctx.getString(R.string.chan_messages_desc)
                enableVibration(true)
                // On a secure lockscreen only a redacted form of the message is shown.
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }
        )

        // Meeting notifications: high importance, default sound, vibrate, public.
        nm.createNotificationChannel(
            NotificationChannel(MEETING, ctx.getString(R.string.chan_meeting_name), NotificationManager.IMPORTANCE_HIGH).apply {
                description = ctx.getString(R.string.chan_meeting_desc)
                enableVibration(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
        )

        // SOS alarm: alarm sound with alarm usage, repeated vibration pattern, public.
        nm.createNotificationChannel(
            NotificationChannel(SOS, ctx.getString(R.string.chan_sos_name), NotificationManager.IMPORTANCE_HIGH).apply {
                description = ctx.getString(R.string.chan_sos_desc)
                // Sound, vibration and lockscreen settings only take effect when a channel is
                // first created. Changing them here doesn't reach existing installs or override
                // user choices.
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                enableVibration(true)
                // Starts at once, then gives three 500 ms buzzes separated by 250 ms pauses, 2000
                // ms in all.
                vibrationPattern = longArrayOf(0, 500, 250, 500, 250, 500)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
        )

        // Transfer events: low importance, otherwise channel defaults.
        nm.createNotificationChannel(
            NotificationChannel(TRANSFER, ctx.getString(R.string.chan_transfer_name), NotificationManager.IMPORTANCE_LOW)
        )

        // Share preparation: high importance but silent and without vibration.
        nm.createNotificationChannel(
            NotificationChannel(SHARE_PREP, ctx.getString(R.string.chan_share_prep_name), NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(null, null)
                enableVibration(false)
            }
        )
    }
}
