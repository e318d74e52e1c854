package com.dorrafen.aitalk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Overlay controller: shows the floating call overlay when the app goes to the
 * background during an active call, and hides it when the app returns to the
 * foreground or the call ends. It reads the active-call state via
 * [ActiveCallRegistry.isActive].
 */
class ActiveCallOverlayController(
    private val overlay: FloatingCallOverlayManager,
) : DefaultLifecycleObserver {

    companion object {
        /** Optional listener notified of call-state changes for the recorder. */
        @Volatile var onCallStateChangedForRecorder: ((source: String) -> Unit)? = null

        /** Optional listener notified of call-state changes for the player. */
        @Volatile var onCallStateChangedForPlayer: ((source: String) -> Unit)? = null

        /**
         * Fans a call-state change out to the recorder and player listeners
         * (each guarded separately), then to the installed controller.
         */
        fun notifyCallStateChanged(source: String) {
            // Each listener has its own try, so a throwing recorder listener still lets the player
            // and the controller hear the change.
            try { onCallStateChangedForRecorder?.invoke(source) } catch (t: Throwable) {
                TBLog.log("rec.switch NOTIFY-THREW cls=${t.javaClass.simpleName}")
            }
            try { onCallStateChangedForPlayer?.invoke(source) } catch (t: Throwable) {
                TBLog.log("rec.player NOTIFY-THREW cls=${t.javaClass.simpleName}")
            }
            // Null until install(); changes before that reach only the two listeners.
            instance?.onCallStateChanged(source)
        }


        /**
         * Set once the permission prompt has been shown in this process, so the
         * automatic prompt is not repeated.
         */
        @Volatile private var permissionAskedThisLaunch = false

        fun hasOverlayPermission(ctx: Context): Boolean =
            Settings.canDrawOverlays(ctx)

        /**
         * Whether the overlay permission should be requested now: only when it
         * is not yet granted and the prompt has not been shown in this process.
         */
        fun maybeAskPermission(ctx: Context): Boolean {
            // Once granted, no prompt is ever requested.
            if (hasOverlayPermission(ctx)) return false
            if (permissionAskedThisLaunch) {
                TBLog.log("bubble.permission ALREADY ASKED this launch — not prompting again")
                return false
            }
            TBLog.log("bubble.permission PROMPTING — canDrawOverlays=false")
            // Returning true does not mark the prompt as shown; callers mark it only after it is
            // really displayed.
            return true
        }

        /** Records that the permission prompt was shown. */
        fun markPermissionPrompted() {
            // Process-scoped: a new process may prompt again.
            permissionAskedThisLaunch = true
        }

        /** Opens the per-app overlay permission settings screen. */
        fun openOverlayPermissionSettings(activity: Activity) {
            try {
                // The "package:" URI opens this app's own overlay permission page rather than the
                // full list.
                activity.startActivity(Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:${activity.packageName}"),
                ))
                TBLog.log("bubble.permission settings opened")
            } catch (t: Throwable) {
                TBLog.log("bubble.permission settings FAILED cls=${t.javaClass.simpleName}")
            }
        }

        /**
         * Brings [MainActivity] back to the front with the return-to-call extra.
         * This is the overlay's tap target. Returns false if the launch failed.
         */
        fun openActiveCall(ctx: Context): Boolean = try {
            // NEW_TASK is needed because the overlay calls this with the application context;
            // REORDER_TO_FRONT reuses an existing MainActivity, and SINGLE_TOP routes to
            // onNewIntent when it is already on top.
            val i = Intent(ctx, MainActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
            ctx.startActivity(i.putExtra(EXTRA_RETURN_TO_ACTIVE_CALL, true))
            TBLog.log("bubble.return ATTEMPTED -> MainActivity (REORDER_TO_FRONT|SINGLE_TOP)")
            true
        } catch (t: Throwable) {
            TBLog.log("bubble.return FAILED cls=${t.javaClass.simpleName} msg=${t.message}")
            false
        }

        /** Intent extra marking a return to the active call. */
        const val EXTRA_RETURN_TO_ACTIVE_CALL = "aitalk.return_to_active_call"

        /**
         * Asks for the overlay permission from the live [MainActivity] during an
         * active call. Only acts when the app is in the foreground — a Settings
         * trip while backgrounded would be invisible.
         */
        fun maybeAskPermissionForActiveCall(source: String) {
            // With no live MainActivity, there is nothing to show a dialog from.
            val act = MainActivity.liveMainActivity() ?: return
            if (!ShellState.isForeground) {
                TBLog.log("bubble.permission NOT PROMPTING src=$source " +
                    "— app is backgrounded, a Settings trip would be invisible")
                return
            }
            if (maybeAskPermission(act)) {
                // If the dialog cannot be shown, the flag stays clear and a later call change may
                // try again.
                if (act.showOverlayPermissionDialog()) markPermissionPrompted()
            }
        }

        /** show ⟺ the app is NOT in front AND a call is active. */
        fun shouldShow(appForeground: Boolean, callActive: Boolean): Boolean =
            !appForeground && callActive

        /** The installed controller, set via [install]. */
        @Volatile var instance: ActiveCallOverlayController? = null
            private set

        /**
         * A later install replaces the earlier controller.
         */
        fun install(controller: ActiveCallOverlayController) {
            instance = controller
        }
    }

    /** Whether the app is in the foreground, driven by the process lifecycle. */
    @Volatile private var appForeground: Boolean = true

    override fun onStart(owner: LifecycleOwner) {
        appForeground = true
        TBLog.log("bubble.lifecycle app FOREGROUND")
        // Foreground always hides, whatever the call state.
        overlay.hide("app-foreground")
    }

    override fun onStop(owner: LifecycleOwner) {
        appForeground = false
        TBLog.log("bubble.lifecycle app BACKGROUND active=${ActiveCallRegistry.describe()}")
        // Driven by ProcessLifecycleOwner, so this fires only when the whole app leaves the
        // screen, not when one activity stops.
        update("app-background")
    }

    /** A call began or ended — maybe ask for the permission, then re-evaluate. */
    fun onCallStateChanged(source: String) {
        // The permission is asked only while a call is up; call ends just re-evaluate.
        if (ActiveCallRegistry.isActive()) {
            maybeAskPermissionForActiveCall(source)
        }
        // Runs on call end too, so the overlay hides when the last call stops.
        update(source)
    }

    private fun update(source: String) {
        val active = ActiveCallRegistry.isActive()
        val show = shouldShow(appForeground, active)
        TBLog.log("bubble.update src=$source fg=$appForeground active=$active " +
            "kind=${ActiveCallRegistry.describe()} -> ${if (show) "SHOW" else "HIDE"}")
        if (show) overlay.show() else overlay.hide(source)
    }
}
