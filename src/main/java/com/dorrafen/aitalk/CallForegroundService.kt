package com.dorrafen.aitalk

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/**
 * Foreground service (type microphone) for a 1:1 call's lifetime, so the call
 * keeps its microphone when the app leaves the screen. Started at dial and at
 * the page's onCallStart, stopped with the audio session (AudioRouter); its
 * notification brings [MainActivity] back.
 */
class CallForegroundService : Service() {

    companion object {
        private const val NOTIF_ID = 2002
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The microphone type exists from API 30; 0 is used below that.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        else
            0
        try {
            // A repeated start (dial, then onCallStart) only re-posts the same notification.
            ServiceCompat.startForeground(this, NOTIF_ID, buildNotification(), type)
            TBLog.log("call.fgs FOREGROUND type=$type startId=$startId")
        } catch (e: RuntimeException) {
            // SecurityException without RECORD_AUDIO, or a background-start refusal: nothing to hold.
            TBLog.log("call.fgs FOREGROUND FAILED cls=${e.javaClass.simpleName} msg=${e.message}")
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        TBLog.log("call.fgs DESTROYED")
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        val open = Intent(this, MainActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            .putExtra(ActiveCallOverlayController.EXTRA_RETURN_TO_ACTIVE_CALL, true)
        val pi = PendingIntent.getActivity(
            this, NOTIF_ID, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, NotificationChannels.CALLS)
            .setSmallIcon(R.drawable.ic_call)
            .setContentTitle(getString(R.string.bubble_active_call))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            // The CALLS channel vibrates for rings; this ongoing notice must not.
            .setSilent(true)
            .setContentIntent(pi)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }
}
