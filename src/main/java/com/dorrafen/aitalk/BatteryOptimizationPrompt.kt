/*
 * Shows the system request to exempt the app from battery optimization at most once: a boolean in
 * private preferences is set once the request is launched or the exemption already holds, and
 * later calls return early.
 */
package com.dorrafen.aitalk

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/**
 * Prompts the user to exempt AiTalk from battery optimization.
 *
 * Asks at most once (a flag is persisted in the aitalk_shell
 * SharedPreferences).
 */
object BatteryOptimizationPrompt {

    private const val PREF = "aitalk_shell"
    private const val KEY_ASKED = "battery_opt_asked_v1"

    fun maybePrompt(ctx: Context) {
        val prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_ASKED, false)) {
            TBLog.log("battery.opt.maybePrompt SKIP (already asked)")
            return
        }

        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        val pkg = ctx.packageName
        if (pm.isIgnoringBatteryOptimizations(pkg)) {
            prefs.edit().putBoolean(KEY_ASKED, true).apply()
            TBLog.log("battery.opt.maybePrompt SKIP (already ignoring)")
            return
        }

        val i = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        i.data = Uri.parse("package:$pkg")
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            ctx.startActivity(i)
            // The flag is written only after startActivity succeeds, so a failed launch leaves it
            // unset and the next call tries again.
            prefs.edit().putBoolean(KEY_ASKED, true).apply()
            TBLog.log("battery.opt prompted")
        } catch (t: Throwable) {
            TBLog.log("battery.opt prompt FAILED msg=${t.message}")
        }
    }
}
