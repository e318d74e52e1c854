package com.dorrafen.aitalk

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.Person

/**
 * Builds the incoming-call ring notification. [callStyleIsLegal] decides
 * between the CallStyle shape and plain accept/decline actions.
 */
object RingNotification {

    /**
     * @param ctx Context for string resources.
     * @param channel Notification channel id.
     * @param title Content title.
     * @param callerName Content text and the CallStyle person name.
     * @param acceptPI PendingIntent wired to the accept action.
     * @param declinePI PendingIntent wired to the decline action.
     * @param fullScreenIntent Full-screen ring intent, or null.
     * @return The notification and whether the CallStyle path was used.
     */
    fun buildIncomingRing(
        ctx: Context,
        channel: String,
        title: String,
        callerName: String,
        acceptPI: PendingIntent,
        declinePI: PendingIntent,
        fullScreenIntent: PendingIntent?,
    ): Pair<Notification, Boolean> {
        val b = NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setCategory(Notification.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentTitle(title)
            .setContentText(callerName)

        if (fullScreenIntent != null) {
            b.setFullScreenIntent(fullScreenIntent, true)
        }

        // postedByForegroundService is always false here, so CallStyle is used only on API 31+
        // when a full-screen intent is given.
        val callStyleLegal = callStyleIsLegal(Build.VERSION.SDK_INT, fullScreenIntent != null, false)
        if (callStyleLegal) {
            // forIncomingCall takes the decline intent before the answer intent, so declinePI is
            // passed ahead of acceptPI.
            b.setStyle(
                NotificationCompat.CallStyle.forIncomingCall(
                    Person.Builder().setName(callerName).setImportant(true).build(),
                    declinePI,
                    acceptPI,
                )
            )
        } else {
            // Legacy shape: plain accept/decline buttons.
            b.addAction(0, ctx.getString(R.string.btn_accept), acceptPI)
            // The first argument, 0, means these actions carry no icon. The button labels come
            // from string resources.
            b.addAction(0, ctx.getString(R.string.btn_decline), declinePI)
        }
        // The Boolean tells the caller which shape was built: true for CallStyle, false for the
        // plain accept/decline actions.
        return b.build() to callStyleLegal
    }

    /**
     * CallStyle is used only on API 31+ and only with a full-screen intent
     * or when posted by a foreground service.
     */
    fun callStyleIsLegal(
        sdkInt: Int,
        hasFullScreenIntent: Boolean,
        postedByForegroundService: Boolean,
    ): Boolean = sdkInt >= Build.VERSION_CODES.S &&
        (hasFullScreenIntent || postedByForegroundService)
}
