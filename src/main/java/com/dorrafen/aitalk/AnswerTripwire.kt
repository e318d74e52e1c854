package com.dorrafen.aitalk

import android.os.Handler
import android.os.Looper

/**
 * Answer tripwire.
 *
 * [arm] starts the tripwire for an accepted call; a `bridge.onCallStart`
 * (the page's call-setup signal) calls [disarm]. If it is not disarmed
 * within [TRIP_MS], a log line records that the call never reached
 * setup.
 *
 * Pure observability: it only writes a log line.
 */
object AnswerTripwire {
    private const val TRIP_MS = 5_000L

    private val mainHandler = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null

    /** Arm the tripwire for an accepted call. Any prior pending trip is cancelled. */
    fun arm(callId: String?) {
        // runCatching keeps any failure here out of the caller's path.
        runCatching {
            // Only one trip is pending at a time; arming again replaces the earlier call's timer.
            pending?.let { mainHandler.removeCallbacks(it) }
            val r = Runnable {
                TBLog.log(
                    "[tripwire] ANSWER-NO-CALLSTART after ${TRIP_MS}ms" +
                        " callId=$callId — accept delivered, no bridge.onCallStart;" +
                        " the call never reached setup"
                )
                // Flushed at once so the line is written out without waiting for a later flush.
                TBLog.flush()
            }
            pending = r
            mainHandler.postDelayed(r, TRIP_MS)
        }
    }

    /** Disarm — the page signalled call start within the window. */
    fun disarm() {
        runCatching {
            pending?.let { mainHandler.removeCallbacks(it) }
            pending = null
        }
    }
}
