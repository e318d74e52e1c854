package com.dorrafen.aitalk

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * The full-screen-intent permission (USE_FULL_SCREEN_INTENT), which API 34+
 * lets the user revoke. Without it an incoming call is a heads-up only.
 */
object FullScreenIntentPrompt {

    private const val PREF = "aitalk_shell"
    private const val KEY_RANG_COUNT = "fsi_rang_without_count"
    private const val KEY_RANG_LAST_MS = "fsi_rang_without_last_ms"

    /** API 34+: [NotificationManager.canUseFullScreenIntent]; below that always granted. */
    fun isPermissionGranted(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
        return ctx.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
    }

    /**
     * Opens this app's full-screen-intent settings page. False when the
     * screen cannot be started (below API 34 it does not exist).
     */
    fun openSettings(ctx: Context, src: String): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            TBLog.log("fsi.settings SKIPPED src=$src sdk=${Build.VERSION.SDK_INT} — no such screen below 34")
            return false
        }
        return try {
            val i = Intent(
                Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:${ctx.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(i)
            TBLog.log("fsi.settings opened src=$src")
            true
        } catch (t: Throwable) {
            TBLog.log("fsi.settings FAILED src=$src cls=${t.javaClass.simpleName} msg=${t.message}")
            false
        }
    }

    /** Records in preferences and the log that a call rang without the permission. */
    fun noteRangWithoutFsi(ctx: Context) {
        val prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val count = prefs.getInt(KEY_RANG_COUNT, 0) + 1
        prefs.edit()
            .putInt(KEY_RANG_COUNT, count)
            .putLong(KEY_RANG_LAST_MS, System.currentTimeMillis())
            .apply()
        TBLog.log("fsi.rang_without count=$count sdk=${Build.VERSION.SDK_INT}")
    }
}
