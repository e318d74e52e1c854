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

        /**
         * Takes [svc] to the foreground (microphone type) with an ongoing, silent notice that
         * brings [MainActivity] back; a refused start stops the service. [tag] prefixes the logs.
         */
        internal fun goForeground(svc: Service, id: Int, channel: String, title: String, text: String?, tag: String, startId: Int) {
            // The microphone type exists from API 30; 0 is used below that.
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            else
                0
            try {
                // A repeated start (dial, then onCallStart) only re-posts the same notification.
                ServiceCompat.startForeground(svc, id, buildNotification(svc, id, channel, title, text), type)
                TBLog.log("$tag FOREGROUND type=$type startId=$startId")
            } catch (e: RuntimeException) {
                // SecurityException without RECORD_AUDIO, or a background-start refusal: nothing to hold.
                TBLog.log("$tag FOREGROUND FAILED cls=${e.javaClass.simpleName} msg=${e.message}")
                svc.stopSelf(startId)
            }
        }

        private fun buildNotification(svc: Service, id: Int, channel: String, title: String, text: String?): Notification {
            val open = Intent(svc, MainActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
                .putExtra(ActiveCallOverlayController.EXTRA_RETURN_TO_ACTIVE_CALL, true)
            val pi = PendingIntent.getActivity(
                svc, id, open,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            return NotificationCompat.Builder(svc, channel)
                .setSmallIcon(R.drawable.ic_call)
                .setContentTitle(title)
                .setContentText(text)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                // The CALLS and MEETING channels sound for rings and invites; this ongoing notice must not.
                .setSilent(true)
                .setContentIntent(pi)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .build()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        goForeground(this, NOTIF_ID, NotificationChannels.CALLS, getString(R.string.bubble_active_call), null, "call.fgs", startId)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        TBLog.log("call.fgs DESTROYED")
        super.onDestroy()
    }
}
