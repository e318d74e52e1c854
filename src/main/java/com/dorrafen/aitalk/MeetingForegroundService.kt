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
 * Foreground service (type microphone) while a meeting is live. Its lifetime
 * is the "meeting running" flag that [ActiveCallRegistry] reads; its start and
 * its stop are call-state changes for [ActiveCallOverlayController].
 */
class MeetingForegroundService : Service() {

    companion object {
        private const val NOTIF_ID = 2003

        @Volatile private var running = false

        /** True from onCreate to onDestroy. */
        fun isRunning(): Boolean = running
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        TBLog.log("meeting.fgs CREATE")
        ActiveCallOverlayController.notifyCallStateChanged("meeting-fgs-start")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The microphone type exists from API 30; 0 is used below that.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        else
            0
        try {
            ServiceCompat.startForeground(this, NOTIF_ID, buildNotification(), type)
            TBLog.log("meeting.fgs FOREGROUND type=$type startId=$startId")
        } catch (e: RuntimeException) {
            TBLog.log("meeting.fgs FOREGROUND FAILED cls=${e.javaClass.simpleName} msg=${e.message}")
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        TBLog.log("meeting.fgs DESTROY")
        ActiveCallOverlayController.notifyCallStateChanged("meeting-fgs-stop")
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
        return NotificationCompat.Builder(this, NotificationChannels.MEETING)
            .setSmallIcon(R.drawable.ic_call)
            .setContentTitle(getString(R.string.meeting_fgs_title))
            .setContentText(getString(R.string.meeting_fgs_text))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            // The MEETING channel sounds for invites; this ongoing notice must not.
            .setSilent(true)
            .setContentIntent(pi)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }
}
