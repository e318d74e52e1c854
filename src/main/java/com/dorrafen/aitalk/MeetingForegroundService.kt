package com.dorrafen.aitalk

import android.app.Service
import android.content.Intent
import android.os.IBinder

class MeetingForegroundService : Service() {
    companion object {
        fun isRunning(): Boolean = TODO()
    }
    override fun onBind(intent: Intent?): IBinder? = null
}
