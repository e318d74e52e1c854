package com.dorrafen.aitalk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager

/**
 * Full-screen Accept / Decline sheet for an incoming 1:1 call, started by
 * [RingtoneService] (directly or as the notification's full-screen intent).
 * Accept opens [MainActivity] with the same accept intent as the notification;
 * Decline goes to [CallActionReceiver] like the notification's decline button.
 * Shows over the lock screen.
 */
class IncomingCallActivity : Activity() {

    companion object {
        private const val ACCENT = "#16A34A"

        /**
         * Most recently created sheet. Volatile because the dispatcher may read it off the UI
         * thread.
         */
        @Volatile private var live: IncomingCallActivity? = null

        /** Finish the sheet if it shows [callId]; a sheet for another call stays. */
        fun finishIfShowing(callId: String) {
            val a = live ?: run {
                TBLog.log("call.screen finish SKIPPED id=$callId — not showing")
                return
            }
            if (a.callId != callId) {
                TBLog.log("call.screen finish SKIPPED id=$callId showing=${a.callId} (call-scope protection)")
                return
            }
            a.runOnUiThread {
                TBLog.log("call.screen FINISH id=$callId")
                a.finish()
            }
        }

        /** Finish whatever sheet is showing (logout / reset). */
        fun finishAnyIfShowing() {
            val a = live ?: return
            a.runOnUiThread {
                TBLog.log("call.screen FINISH-ANY id=${a.callId}")
                a.finish()
            }
        }
    }

    private var callId: String = ""

    /** The caller_name extra as RingtoneService passed it, handed on unchanged with the accept. */
    private var callerExtra: String? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleStash.wrap(newBase))
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        live = this
        // Over the lock screen and waking the display; the window flags stand in below API 27.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }

        // Fail closed: accept and decline are keyed by the call id the intent's URI names.
        val id = intent?.let { CallIntentUris.validate(it, "fullscreen") }
        if (id == null) {
            TBLog.log("call.screen REFUSED uri=${intent?.data} — not a full-screen call intent")
            finish()
            return
        }
        callId = id
        callerExtra = intent.getStringExtra(IncomingCallDispatcher.EXTRA_CALLER_NAME)
        val caller = callerExtra?.takeIf { it.isNotBlank() } ?: getString(R.string.call_default_caller)
        val callType = intent.getStringExtra(IncomingCallDispatcher.EXTRA_CALL_TYPE)
        // Anything but video or group rings as a voice call.
        val (hdr, invite) = when (callType) {
            "video" -> R.string.call_hdr_video to R.string.call_invite_video
            "group" -> R.string.call_hdr_group to R.string.call_invite_group
            else -> R.string.call_hdr_voice to R.string.call_invite_voice
        }
        TBLog.log("call.screen CREATED id=$callId type=$callType")

        setContentView(RingBoardUi.build(
            ctx         = this,
            logoRes     = R.mipmap.ic_launcher,
            title       = getString(hdr),
            caller      = caller,
            invites     = getString(invite),
            accentHex   = ACCENT,
            declineText = getString(R.string.btn_decline),
            acceptText  = getString(R.string.btn_accept),
            onDecline   = { decline() },
            onAccept    = { accept() },
        ))
    }

    private fun accept() {
        TBLog.log("call.screen ACCEPT tapped id=$callId")
        // The notification's accept intent: MainActivity validates the URI and runs the accept.
        startActivity(Intent(this, MainActivity::class.java).apply {
            action = IncomingCallDispatcher.ACTION_ACCEPT
            data = CallIntentUris.buildUri("accept", callId)
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            putExtra(IncomingCallDispatcher.EXTRA_CALL_ID, callId)
            putExtra(IncomingCallDispatcher.EXTRA_CALLER_NAME, callerExtra)
        })
        finish()
    }

    private fun decline() {
        TBLog.log("call.screen DECLINE tapped id=$callId")
        // The explicit component plus the package keep the broadcast inside this app.
        sendBroadcast(Intent(this, CallActionReceiver::class.java).apply {
            action = IncomingCallDispatcher.ACTION_DECLINE
            data = CallIntentUris.buildUri("decline", callId)
            putExtra(IncomingCallDispatcher.EXTRA_CALL_ID, callId)
            setPackage(packageName)
        })
        finish()
    }

    override fun onDestroy() {
        // Identity check: an older sheet destroyed after a newer one's onCreate keeps the newer one.
        if (live === this) live = null
        super.onDestroy()
    }
}
