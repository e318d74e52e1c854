package com.dorrafen.aitalk

import android.app.Service
import android.content.Intent
import android.os.IBinder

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
        CallForegroundService.goForeground(this, NOTIF_ID, NotificationChannels.MEETING,
            getString(R.string.meeting_fgs_title), getString(R.string.meeting_fgs_text), "meeting.fgs", startId)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        TBLog.log("meeting.fgs DESTROY")
        ActiveCallOverlayController.notifyCallStateChanged("meeting-fgs-stop")
        super.onDestroy()
    }
}
