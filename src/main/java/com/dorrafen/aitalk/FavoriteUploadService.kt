package com.dorrafen.aitalk

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder

class FavoriteUploadService : Service() {
    companion object {
        @Volatile var running: Boolean = false
        fun start(ctx: Context, name: String, uri: Uri, bytes: Long, allowMetered: Boolean): Boolean = TODO()
        fun wifiReturned(ctx: Context) { TODO() }
        fun cancelFor(ctx: Context, name: String): String = TODO()
    }
    override fun onBind(intent: Intent?): IBinder? = null
}
