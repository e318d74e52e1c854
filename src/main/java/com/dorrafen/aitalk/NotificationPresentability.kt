package com.dorrafen.aitalk

import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Checks whether the app can actually present a notification on the calls channel,
 * and if not, which floor blocks it.
 */
object NotificationPresentability {

    enum class Result { OK, NOTIFICATIONS_DISABLED, POST_PERMISSION_DENIED, CHANNEL_MISSING, CHANNEL_IMPORTANCE_NONE }

    /**
     * Returns the first blocking reason, in order: app notifications disabled,
     * POST_NOTIFICATIONS not granted (API 33+), calls channel missing, calls channel at
     * IMPORTANCE_NONE. Returns [Result.OK] only when none of these apply.
     *
     * POST_NOTIFICATIONS is checked by its string name; the runtime permission only exists
     * from API 33, hence the SDK guard.
     */
    fun check(ctx: Context): Result {
        // Checked first, so a globally disabled app reports that reason rather than a channel one.
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return Result.NOTIFICATIONS_DISABLED
        if (Build.VERSION.SDK_INT >= 33) {
            val granted = ContextCompat.checkSelfPermission(
                ctx,
                "android.permission.POST_NOTIFICATIONS"
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) return Result.POST_PERMISSION_DENIED
        }
        // With no manager no channel can be read, so this is reported as missing.
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return Result.CHANNEL_MISSING
        // Only the calls channel is inspected. OK says nothing about the messages or SOS channels.
        val ch = nm.getNotificationChannel(NotificationChannels.CALLS) ?: return Result.CHANNEL_MISSING
        // A channel the user blocked still exists, so this case is distinct from CHANNEL_MISSING.
        if (ch.importance == NotificationManager.IMPORTANCE_NONE) return Result.CHANNEL_IMPORTANCE_NONE
        return Result.OK
    }
}
