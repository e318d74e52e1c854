/*
 * Plays the system default ringtone, tagged as a notification ringtone, together with a repeating
 * vibration until stop is called. Both methods are synchronized on the object and share the
 * ringtone and vibrator fields, so the last start owns them. The audio and vibration steps fail
 * independently, and each failure is logged.
 */
package com.dorrafen.aitalk

/** Incoming-call ring + vibration. System default ringtone (usage
 *  NOTIFICATION_RINGTONE) looped on API 28+, plus a repeating vibration. */
object MeetingRingtone {
    private var ringtone: android.media.Ringtone? = null
    private var vibrator: android.os.Vibrator? = null
    /**
     * Waveform: 0 ms delay, 1000 ms on, 1000 ms off. Repeat index 0 restarts from the first entry,
     * so the vibration cycles 1 s on, 1 s off until cancelled.
     */
    private val PATTERN = longArrayOf(0, 1000, 1000) // repeat index 0 = loop

    @Synchronized
    fun start(ctx: android.content.Context) {
        // Stopping first keeps a repeated start from leaving an earlier ringtone or vibration
        // running.
        stop(ctx)
        runCatching {
            val uri = android.media.RingtoneManager.getActualDefaultRingtoneUri(
                ctx, android.media.RingtoneManager.TYPE_RINGTONE
            ) ?: android.media.RingtoneManager.getDefaultUri(
                android.media.RingtoneManager.TYPE_RINGTONE
            )
            val r = android.media.RingtoneManager.getRingtone(ctx, uri)
            if (r != null) {
                r.audioAttributes = android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                // Looping is only set on API 28 and up. On older versions the ringtone plays once
                // while the vibration keeps repeating.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) r.isLooping = true
                r.play()
            }
            ringtone = r
            TBLog.log("meeting.ring.audio START looping=${android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P}")
        }.onFailure { TBLog.log("meeting.ring.audio FAILED cls=${it.javaClass.simpleName}") }
        runCatching {
            vibrator = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                ctx.getSystemService(android.os.VibratorManager::class.java)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                ctx.getSystemService(android.os.Vibrator::class.java)
            }
            vibrator?.vibrate(android.os.VibrationEffect.createWaveform(PATTERN, 0))
            TBLog.log("meeting.ring.vibrate START")
        }.onFailure { TBLog.log("meeting.ring.vibrate FAILED cls=${it.javaClass.simpleName}") }
    }

    @Synchronized
    fun stop(ctx: android.content.Context) {
        // The flags are read before the fields are cleared, so the log shows what was actually
        // stopped. Nothing is logged when idle.
        val hadAudio = ringtone != null
        runCatching { ringtone?.stop() }
        ringtone = null
        val hadVib = vibrator != null
        runCatching { vibrator?.cancel() }
        vibrator = null
        if (hadAudio || hadVib) TBLog.log("meeting.ring.audio STOP audio=$hadAudio vibrate=$hadVib")
    }
}
