package com.dorrafen.aitalk

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * Process-scope initialiser. Runs before any Activity and performs work that
 * must happen once per process.
 */
class AiTalkApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppUpdater.primeChannel(this)
        CookieJar.logColdStart()
        NotificationChannels.ensureAll(this)
        // First upload happens one period after launch, not at startup.
        startDiagHeartbeat()

        // Last in onCreate; its own guard means a failure only loses the overlay.
        installCallOverlay()
    }

    /**
     * Builds the overlay manager and controller, installs the controller and
     * registers it with the process lifecycle. Fully guarded so a failure only
     * disables the overlay.
     */
    private fun installCallOverlay() {
        try {
            // The tap callback uses the application context, which is why openActiveCall adds
            // NEW_TASK.
            val overlay = FloatingCallOverlayManager(this) {
                ActiveCallOverlayController.openActiveCall(this)
            }
            val controller = ActiveCallOverlayController(overlay)
            ActiveCallOverlayController.install(controller)

            // Process-wide foreground/background events drive the controller.
            ProcessLifecycleOwner.get().lifecycle.addObserver(controller)

            TBLog.log("bubble.install ok canDrawOverlays=" +
                ActiveCallOverlayController.hasOverlayPermission(this))
        } catch (t: Throwable) {
            TBLog.log("bubble.install FAILED cls=${t.javaClass.simpleName} — calls unaffected, notification remains")
        }
    }

    /** Schedules a periodic diagnostics upload every six hours on the main looper. */
    private fun startDiagHeartbeat() {
        val h = Handler(Looper.getMainLooper())
        // 6 × 3,600,000 ms = 21,600,000 ms.
        val period = 6L * 3600_000L
        val tick = object : Runnable {
            override fun run() {
                // Upload failures are swallowed so the next tick is still scheduled.
                try { DiagUploader.upload(this@AiTalkApplication, "periodic") } catch (_: Throwable) {}
                // Rescheduled after each run, so the period counts from the end of the previous
                // tick.
                h.postDelayed(this, period)
            }
        }
        h.postDelayed(tick, period)
        TBLog.log("diag.heartbeat scheduled periodMs=${period}")
    }
}
