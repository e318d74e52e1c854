package com.dorrafen.aitalk

import android.Manifest
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service that rings for one incoming call.
 *
 *   - Plays the system default ringtone and pattern-vibrates.
 *   - Posts the incoming-call notification (with a full-screen intent
 *     when that permission is granted).
 *   - Owns the local ring timeout, bounded by the call's `expires_at`.
 *   - Handles one callId at a time; a different call arriving while
 *     one is ringing is rejected.
 *   - While ringing, watches the default network and reconciles the
 *     call state after an observed loss or block clears.
 *
 * Every terminal exit in [onStartCommand] that does not keep ringing
 * funnels through `stopSelf(startId)`. `call.fgs.start_denied` is the
 * log marker for a failed `startForeground`.
 */
class RingtoneService : Service() {

    /**
     * Caller-supplied call metadata, captured from the start Intent so the
     * full-screen PendingIntent and the direct Activity launch target the
     * same caller-scoped `IncomingCallActivity`.
     */
    @Volatile private var callType: String? = null
    @Volatile private var avatarUrl: String? = null

    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null

    /** The callId currently being rung, or null when idle. */
    @Volatile private var ringingCallId: String? = null

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Default-network callback armed while a call rings and released in
     * stopRinging. After an observed loss followed by a reconnect, or a
     * block followed by an unblock, the ringing call is reconciled. The
     * onAvailable replay delivered at registration (no prior loss) is
     * deliberately ignored.
     */
    private var netCb: ConnectivityManager.NetworkCallback? = null
    @Volatile private var sawLoss = false
    @Volatile private var sawBlocked = false

    // Local ring timeout: hands the ringing call to the dispatcher as timed out.
    private val timeoutR: Runnable = Runnable {
        // Reads ringingCallId when the timer fires, not when it was posted. stopRinging clears the
        // field, so a timeout that slips past removeCallbacks does nothing.
        val cid = ringingCallId
        TBLog.log("call.ringtone.timeout ${RING_TIMEOUT_MS / 1000}s expired (local timer) id=$cid")
        if (cid != null) {
            IncomingCallDispatcher.timeoutCall(
                this,
                cid,
                "ringtone-fgs",
            )
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Strings from getString resolve through the wrapped context.
        super.attachBaseContext(LocaleStash.wrap(newBase))
    }

    override fun onCreate() {
        super.onCreate()
        // Make sure the notification channels exist before anything is posted.
        NotificationChannels.ensureAll(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val callId = intent?.getStringExtra("call_id")
        // Rejects null, empty, whitespace-only and ids longer than 128 characters.
        if (callId.isNullOrBlank() || callId.length > 128) {
            TBLog.log(
                "call.ringtone.onStartCommand REJECT malformed_callId len=${callId?.length}"
            )
            stopSelf(startId)
            return START_NOT_STICKY
        }
        val callerName = intent?.getStringExtra("caller_name") ?: "Unknown caller"
        callType = intent?.getStringExtra("call_type")
        avatarUrl = intent?.getStringExtra("avatar_url")

        // Absolute-deadline contract: the dispatcher must supply `expires_at`;
        // its absence is a dispatcher invariant violation, not a silent
        // fallback case.
        val expiresAt = intent?.getLongExtra("expires_at", 0L) ?: 0L
        if (expiresAt <= 0L) {
            TBLog.log(
                "call.ringtone.onStartCommand REJECT missing_expires_at id=$callId " +
                    "— dispatcher invariant broken"
            )
            CallStateMachine.onEnded(callId)
            stopSelf(startId)
            return START_NOT_STICKY
        }

        // Tombstone gate: a call already in a terminal state must not ring. As with a busy reject,
        // stopSelf(startId) would stop a ring still running for another call, so it runs only when idle.
        if (CallStateMachine.isTombstoned(callId)) {
            TBLog.log(
                "call.ringtone.tombstoned_at_service id=$callId — stopSelf"
            )
            if (ringingCallId == null) stopSelf(startId)
            return START_NOT_STICKY
        }

        // Only one call rings at a time; a repeat start for the ringing call is a no-op.
        val existing = ringingCallId
        if (existing != null && existing != callId) {
            TBLog.log(
                "call.ringtone.busy_local_reject new=$callId current=$existing"
            )
            // A busy reject must not call stopSelf(startId): this startId is now the newest, so
            // stopSelf would stop the service that is still ringing the current call. The new call
            // is simply not rung.
            return START_NOT_STICKY
        }
        if (existing == callId) {
            TBLog.log(
                "call.ringtone.dup_same_call id=$callId — no-op"
            )
            // Same reason as the busy case: stopSelf(startId) here would end the ring already in
            // progress for this same callId.
            return START_NOT_STICKY
        }

        // Checked before the notification is built, so an expired call never posts a ring
        // notification.
        val remainingPreBuild = expiresAt - System.currentTimeMillis()
        if (remainingPreBuild <= 0L) {
            TBLog.log(
                "call.ringtone.expired_pre_build id=$callId remainingMs=$remainingPreBuild"
            )
            IncomingCallDispatcher.endCall(this, callId, "expired-at-service-start")
            stopSelf(startId)
            return START_NOT_STICKY
        }

        // The presentability axis is the notification: if it cannot be
        // shown, the regular ring path is not taken.
        val presentability = checkPresentability()
        if (presentability != Presentability.OK) {
            // Captured before startForeground, only for the log line.
            val fgSource = if (ShellState.isForeground) "fg" else "bg"
            TBLog.log(
                "incoming.unpresentable.$presentability source=$fgSource id=$callId " +
                    "— belt-and-braces at service (dispatcher should have caught this)"
            )

            // Satisfy the FGS contract FIRST with a stub notification.
            val fgsOk = satisfyFgsContract()

            // A call whose notification cannot be posted can still be
            // answered while the app owns the foreground: launch the
            // caller-scoped Activity directly. Otherwise give up and end
            // the call.
            val fgNow = ShellState.isForeground
            if (fgsOk && fgNow) {
                val boardOk = try {
                    startActivity(buildIncomingCallIntent(this, callId, callerName, callType, avatarUrl))
                    true
                } catch (t: Throwable) {
                    TBLog.log(
                        "incoming.unpresentable.board FAILED cls=${t.javaClass.simpleName}"
                    )
                    false
                }
                if (boardOk) {
                    TBLog.log(
                        "incoming.unpresentable.board SHOWN id=$callId " +
                            "— notification suppressed, Activity is the surface"
                    )
                    // Ring in-process via the same helpers the normal path
                    // uses so ringingCallId is set and stopRinging() works.
                    ringingCallId = callId
                    startRinging()
                    // Timeout grounded on expiresAt, capped at RING_TIMEOUT_MS.
                    val remainingBoard = expiresAt - System.currentTimeMillis()
                    // An already passed deadline gives a delay of 0, so the timeout runs on the
                    // next main-looper pass rather than being skipped.
                    val delayBoard = if (remainingBoard > 0L) {
                        minOf(RING_TIMEOUT_MS, remainingBoard)
                    } else {
                        0L
                    }
                    handler.removeCallbacks(timeoutR)
                    handler.postDelayed(timeoutR, delayBoard)
                    TBLog.log(
                        "call.ringtone.scheduled id=$callId ringDelay=$delayBoard " +
                            "src=unpresentable-foreground"
                    )
                    armRingNetCallback(callId)
                    // Stay alive (do NOT stopSelf) — the timeout needs the
                    // running service.
                    return START_NOT_STICKY
                }
            }

            TBLog.log(
                "incoming.unpresentable.giving-up id=$callId " +
                    "fgsOk=$fgsOk fg=${ShellState.isForeground}"
            )
            // Removes the stub notification before stopping; failures here are ignored so stopSelf
            // and onEnded still run.
            try { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE) } catch (_: RuntimeException) { /* tolerate */ }
            stopSelf(startId)
            CallStateMachine.onEnded(callId)
            return START_NOT_STICKY
        }

        val notification = buildIncomingCallNotification(callId, callerName)
        // A foreground service type is only passed from API 29; 0 is used below that.
        val fgsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        else
            0
        // Synchronous deny detection at startForeground; any failure is
        // treated as fail-closed.
        val started = try {
            // Id 2001 is shared with the stub in satisfyFgsContract and the missed-call notice, so
            // each replaces whichever one is currently shown.
            ServiceCompat.startForeground(this, IncomingCallDispatcher.NOTIF_ID_RINGING, notification, fgsType)
            TBLog.log("call.ringtone.fgs startForeground id=$callId type=$fgsType")
            true
        } catch (e: SecurityException) {
            TBLog.log("call.fgs.start_denied id=$callId cls=SecurityException msg=${e.message}")
            false
        } catch (e: IllegalArgumentException) {
            TBLog.log("call.fgs.start_denied id=$callId cls=IllegalArgumentException msg=${e.message}")
            false
        } catch (e: IllegalStateException) {
            // ForegroundServiceStartNotAllowedException extends
            // IllegalStateException.
            TBLog.log("call.fgs.start_denied id=$callId cls=${e.javaClass.simpleName} msg=${e.message}")
            false
        } catch (e: RuntimeException) {
            // Fail-closed on any other unchecked exception from
            // startForeground.
            TBLog.log(
                "call.fgs.start_denied id=$callId cls=${e.javaClass.simpleName} " +
                    "msg=${e.message} (unexpected-fail-closed)"
            )
            false
        }
        if (!started) {
            // The FGS contract was never satisfied: leave a missed-call
            // notice and end the call in the state machine.
            postNonActionableMissedCallNotification(callId, callerName)
            CallStateMachine.onEnded(callId)
            stopSelf(startId)
            return START_NOT_STICKY
        }

        // TTL re-check after startForeground: the deadline may have passed
        // while the service was starting.
        val remaining = expiresAt - System.currentTimeMillis()
        // Checked again after startForeground so a call whose deadline passed during startup is
        // ended instead of rung.
        if (remaining <= 0L) {
            TBLog.log(
                "call.ringtone.expired_post_start id=$callId remainingMs=$remaining"
            )
            IncomingCallDispatcher.endCall(this, callId, "expired-post-startForeground")
            stopSelf(startId)
            return START_NOT_STICKY
        }

        ringingCallId = callId
        startRinging()

        // Ring timeout grounded on `expiresAt`, capped at RING_TIMEOUT_MS.
        val ringDelay = minOf(RING_TIMEOUT_MS, remaining)
        handler.removeCallbacks(timeoutR)
        handler.postDelayed(timeoutR, ringDelay)
        TBLog.log(
            "call.ringtone.scheduled id=$callId ringDelay=$ringDelay " +
                "remainingMs=$remaining"
        )
        armRingNetCallback(callId)

        return START_NOT_STICKY
    }

    /**
     * Arms the default-network callback for this ring (see netCb field
     * docs). Logs ARMED so a device log can confirm the window was covered.
     */
    private fun armRingNetCallback(callId: String) {
        // Unregisters any earlier callback and resets sawLoss/sawBlocked, so flags left from a
        // previous ring cannot make this ring's first onAvailable reconcile.
        releaseRingNetCallback("rearm")
        val cm = try {
            getSystemService(ConnectivityManager::class.java)
        } catch (t: Throwable) {
            null
        }
        if (cm == null) {
            TBLog.log(
                "ring.reconcile.netcb ARM-FAILED id=$callId " +
                    "reason=no_connectivity_service"
            )
            return
        }
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onLost(network: Network) {
                // Latched so repeated onLost calls log only once per loss.
                if (!sawLoss) {
                    sawLoss = true
                    TBLog.log(
                        "ring.reconcile.netcb LOST id=$ringingCallId — reconnect will reconcile"
                    )
                }
            }

            override fun onAvailable(network: Network) {
                // Callbacks that arrive after stopRinging cleared ringingCallId are dropped.
                val cid = ringingCallId ?: return
                // Only a reconnect that follows an observed loss reconciles;
                // the initial replay at registration does not.
                if (!sawLoss) {
                    TBLog.log(
                        "ring.reconcile.netcb AVAILABLE id=$cid (initial, no prior loss) — not reconciling"
                    )
                    return
                }
                // Cleared before reconciling, so one loss produces at most one reconcile; a later
                // loss arms it again.
                sawLoss = false
                TBLog.log(
                    "ring.reconcile.netcb RECONNECT id=$cid — reconciling"
                )
                CallStateReconciler.reconcile(
                    this@RingtoneService,
                    cid,
                    "reconnect",
                    true,
                )
            }

            override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
                val cid = ringingCallId ?: return
                if (blocked) {
                    if (!sawBlocked) {
                        sawBlocked = true
                        TBLog.log(
                            "ring.reconcile.netcb BLOCKED id=$cid — unblock will reconcile"
                        )
                    }
                    return
                }
                // An unblock with no observed block, including a replay at registration, is
                // ignored.
                if (!sawBlocked) return
                sawBlocked = false
                TBLog.log(
                    "ring.reconcile.netcb UNBLOCKED id=$cid — reconciling"
                )
                CallStateReconciler.reconcile(
                    this@RingtoneService,
                    cid,
                    "blocked-clear",
                    true,
                )
            }
        }
        try {
            cm.registerDefaultNetworkCallback(cb)
            // netCb is assigned only after registration succeeds, so release never unregisters a
            // callback that was never registered.
            netCb = cb
            TBLog.log("ring.reconcile.netcb ARMED id=$callId")
        } catch (t: Throwable) {
            netCb = null
            TBLog.log(
                "ring.reconcile.netcb ARM-FAILED id=$callId cls=${t.javaClass.simpleName}"
            )
        }
    }

    private fun releaseRingNetCallback(why: String) {
        val cb = netCb ?: return
        // Cleared before unregistering, so a second release is a no-op even if
        // unregisterNetworkCallback throws.
        netCb = null
        sawLoss = false
        sawBlocked = false
        try {
            getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb)
            TBLog.log("ring.reconcile.netcb RELEASED why=$why")
        } catch (t: Throwable) {
            TBLog.log(
                "ring.reconcile.netcb RELEASE-FAILED why=$why cls=${t.javaClass.simpleName}"
            )
        }
    }

    private enum class Presentability {
        OK,
        NOTIFICATIONS_DISABLED,
        POST_PERMISSION_DENIED,
        CHANNEL_MISSING,
        CHANNEL_IMPORTANCE_NONE,
    }

    /**
     * Determines whether a notification on the "calls" channel can be shown
     * right now.
     */
    private fun checkPresentability(): Presentability {
        // Cheapest and broadest check first. The runtime POST_NOTIFICATIONS permission exists only
        // from API 33.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            return Presentability.NOTIFICATIONS_DISABLED
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            )
            if (granted != PackageManager.PERMISSION_GRANTED) {
                return Presentability.POST_PERMISSION_DENIED
            }
        }
        // A missing NotificationManager is reported as CHANNEL_MISSING, since the channel cannot
        // be looked up.
        val nm = getSystemService(NotificationManager::class.java)
            ?: return Presentability.CHANNEL_MISSING
        // The "calls" channel is expected to come from NotificationChannels.ensureAll in onCreate;
        // the user can still delete it or lower its importance later.
        val ch = nm.getNotificationChannel("calls")
            ?: return Presentability.CHANNEL_MISSING
        if (ch.importance == NotificationManager.IMPORTANCE_NONE) {
            return Presentability.CHANNEL_IMPORTANCE_NONE
        }
        return Presentability.OK
    }

    private fun buildIncomingCallNotification(callId: String, callerName: String): Notification {
        val ctx: Context = this
        val acceptPI = buildAcceptPendingIntent(ctx, callId, callerName)
        val declinePI = buildDeclinePendingIntent(ctx, callId)
        val fsPI = buildFullScreenPendingIntent(ctx, callId, callerName, callType, avatarUrl)
        val dismissPI = buildDismissPendingIntent(ctx, callId)
        val caller = Person.Builder()
            .setName(callerName)
            .setImportant(true)
            .build()

        val b = NotificationCompat.Builder(ctx, "calls")
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentTitle(getString(R.string.call_notif_incoming))
            .setContentText(callerName)
            // Swiping the notification away sends a dismiss broadcast.
            .setDeleteIntent(dismissPI)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)

        // CallStyle on API 31+, plain accept/decline actions below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Argument order is person, decline, then answer.
            b.setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, declinePI, acceptPI))
        } else {
            b.addAction(0, getString(R.string.btn_accept), acceptPI)
            b.addAction(0, getString(R.string.btn_decline), declinePI)
        }

        // fsiAttached in the log below always equals canFSI, because the intent is attached only
        // when canFSI is true.
        val canFSI = FullScreenIntentPrompt.isPermissionGranted(ctx)
        if (!canFSI) {
            // Record that a call rang without the full-screen permission.
            FullScreenIntentPrompt.noteRangWithoutFsi(ctx)
        }
        if (canFSI) {
            b.setFullScreenIntent(fsPI, true)
        }

        // Structured diagnostic: correlates whether the notification got a
        // full-screen intent with the device's lock / interactive state.
        val km = ctx.getSystemService(KeyguardManager::class.java)
        val pm = ctx.getSystemService(PowerManager::class.java)
        // A null value in the log means the manager was unavailable or the read threw.
        val locked = try { km?.isKeyguardLocked } catch (_: Throwable) { null }
        val interactive = try { pm?.isInteractive } catch (_: Throwable) { null }
        TBLog.log(
            "call.notif.built id=$callId canFSI=$canFSI fsiAttached=$canFSI " +
                "locked=$locked interactive=$interactive sdk=${Build.VERSION.SDK_INT} " +
                "callStyle=${Build.VERSION.SDK_INT >= Build.VERSION_CODES.S}"
        )
        if (!canFSI) {
            TBLog.log(
                "call.notif.FSI_NOT_ATTACHED id=$callId — USE_FULL_SCREEN_INTENT not granted; " +
                    "heads-up only, full-screen CANNOT appear"
            )
        }

        return b.build()
    }

    /**
     * When the foreground service could not start, replaces the ring with
     * a plain missed-call notification. Skipped when runtime or channel
     * policy forbids posting.
     */
    private fun postNonActionableMissedCallNotification(callId: String, callerName: String) {
        // The same policy check as the ring path; a notice that cannot be shown is not posted.
        val pres = checkPresentability()
        if (pres != Presentability.OK) {
            TBLog.log(
                "call.missed.notif SKIPPED id=${callId} pres=${pres}"
            )
            return
        }

        val openApp = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // With no data URI and request code 0, every missed-call notice reuses one PendingIntent.
        val openPI = PendingIntent.getActivity(
            this, 0, openApp,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = NotificationCompat.Builder(this, "calls")
            .setSmallIcon(android.R.drawable.sym_call_missed)
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentTitle(getString(R.string.call_notif_missed_title))
            .setContentText(getString(R.string.call_notif_missed_body, callerName))
            .setAutoCancel(true)
            .setOngoing(false)
            .setContentIntent(openPI)
            .build()
        try {
            // Posted under 2001, the ring notification's id, so a later successful startForeground
            // replaces this notice.
            NotificationManagerCompat.from(this).notify(IncomingCallDispatcher.NOTIF_ID_RINGING, n)
            TBLog.log("call.missed.notif posted id=$callId")
        } catch (e: SecurityException) {
            TBLog.log(
                "call.missed.notif FAILED id=${callId} cls=SecurityException msg=${e.message}"
            )
        }
    }

    // Each PendingIntent carries a per-call data URI so intents for
    // different calls stay distinct.
    private fun buildAcceptPendingIntent(ctx: Context, callId: String, callerName: String): PendingIntent {
        val i = Intent(ctx, MainActivity::class.java).apply {
            action = "com.dorrafen.aitalk.ACTION_ACCEPT"
            // PendingIntent identity compares action, data and component but not extras. The
            // per-call URI keeps calls apart even though every request code is 0, and
            // FLAG_UPDATE_CURRENT only refreshes the extras of the same call's intent.
            data = CallIntentUris.buildUri("accept", callId)
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            putExtra("call_id", callId)
            putExtra("caller_name", callerName)
        }
        return PendingIntent.getActivity(
            ctx, 0, i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun buildDeclinePendingIntent(ctx: Context, callId: String): PendingIntent {
        val i = Intent(ctx, CallActionReceiver::class.java).apply {
            action = "com.dorrafen.aitalk.ACTION_DECLINE"
            data = CallIntentUris.buildUri("decline", callId)
            putExtra("call_id", callId)
        }
        return PendingIntent.getBroadcast(
            ctx, 0, i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun buildIncomingCallIntent(
        ctx: Context,
        callId: String,
        callerName: String,
        callType: String?,
        avatarUrl: String?,
    ): Intent {
        return Intent(ctx, IncomingCallActivity::class.java).apply {
            data = CallIntentUris.buildUri("fullscreen", callId)
            // NEW_TASK is required because the Activity is started from a Service context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("call_id", callId)
            putExtra("caller_name", callerName)
            putExtra("call_type", callType)
            putExtra("avatar_url", avatarUrl)
        }
    }

    private fun buildFullScreenPendingIntent(
        ctx: Context,
        callId: String,
        callerName: String,
        callType: String?,
        avatarUrl: String?,
    ): PendingIntent {
        return PendingIntent.getActivity(
            ctx, 0,
            buildIncomingCallIntent(ctx, callId, callerName, callType, avatarUrl),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun buildDismissPendingIntent(ctx: Context, callId: String): PendingIntent {
        val i = Intent(ctx, CallActionReceiver::class.java).apply {
            action = "com.dorrafen.aitalk.ACTION_DISMISS"
            data = CallIntentUris.buildUri("dismiss", callId)
            putExtra("call_id", callId)
        }
        return PendingIntent.getBroadcast(
            ctx, 0, i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    companion object {
        // Upper bound for how long a call rings locally before auto-miss.
        private const val RING_TIMEOUT_MS = 30_000L
    }

    private fun startRinging() {
        // Re-entrant call guard: skip when a ringtone is already playing.
        if (ringtone != null) {
            TBLog.log("call.ringtone startRinging SKIPPED (already playing)")
            return
        }
        // Audio: default ringtone
        val uri = try {
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        } catch (t: Throwable) {
            TBLog.log(
                "call.ringtone.getDefaultUri FAILED msg=${t.message}"
            )
            null
        }
        if (uri == null) return
        try {
            val r = RingtoneManager.getRingtone(this, uri) ?: return
            r.audioAttributes = android.media.AudioAttributes.Builder()
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setLegacyStreamType(android.media.AudioManager.STREAM_RING)
                .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build()
            // Looping is only settable from API 28; below that the ringtone plays once while
            // vibration keeps repeating.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                r.isLooping = true
            }
            r.play()
            // Stored only after play() succeeds, so a failed play leaves ringtone null and a later
            // call retries.
            ringtone = r
            TBLog.log("call.ringtone playing uri=$uri looping=${Build.VERSION.SDK_INT >= Build.VERSION_CODES.P}")
        } catch (t: Throwable) {
            TBLog.log("call.ringtone.play FAILED msg=${t.message}")
        }

        // Vibration: pulse on + off
        try {
            val vib: Vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = getSystemService(VibratorManager::class.java)
                vm.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            // Pattern 0 ms wait, 1000 ms on, 1000 ms off; repeat index 0 loops it until
            // vibrator.cancel().
            val effect = VibrationEffect.createWaveform(longArrayOf(0, 1000, 1000), 0)
            // Use the ringtone-flagged AudioAttributes so vibration follows
            // the ringer settings.
            vib.vibrate(effect, AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build())
            vibrator = vib
            TBLog.log("call.ringtone vibrator started")
        } catch (t: Throwable) {
            TBLog.log("call.ringtone.vibrate FAILED msg=${t.message}")
        }
    }

    /**
     * Satisfies the foreground-service contract with a silent,
     * minimal-priority stub notification. Returns `true` when
     * `startForeground` succeeded, `false` otherwise.
     */
    private fun satisfyFgsContract(): Boolean {
        val fgsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        else
            0
        // Silent, minimum-priority and not ongoing, so it only meets the foreground requirement
        // without alerting.
        val stub = NotificationCompat.Builder(this, "calls")
            .setSmallIcon(android.R.drawable.sym_call_missed)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(false)
            .setSilent(true)
            .build()
        var fgsOk = false
        try {
            ServiceCompat.startForeground(this, IncomingCallDispatcher.NOTIF_ID_RINGING, stub, fgsType)
            fgsOk = true
            TBLog.log("call.fgs.contract-satisfied stub posted")
        } catch (e: SecurityException) {
            TBLog.log("call.fgs.contract-satisfy FAILED cls=SecurityException msg=${e.message}")
        } catch (e: IllegalArgumentException) {
            TBLog.log("call.fgs.contract-satisfy FAILED cls=IllegalArgumentException msg=${e.message}")
        } catch (e: IllegalStateException) {
            TBLog.log("call.fgs.contract-satisfy FAILED cls=${e.javaClass.simpleName} msg=${e.message}")
        } catch (e: RuntimeException) {
            TBLog.log("call.fgs.contract-satisfy FAILED cls=${e.javaClass.simpleName} msg=${e.message}")
        }
        return fgsOk
    }

    /**
     * Satisfies the FGS contract with the stub, then removes the
     * foreground notification and stops the service.
     */
    private fun satisfyFgsContractThenStop(startId: Int) {
        satisfyFgsContract()
        try {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        } catch (_: RuntimeException) {
            // tolerate
        }
        stopSelf(startId)
    }

    /**
     * Idempotent cleanup: releases the network callback, cancels the
     * timeout, stops sound and vibration and leaves the foreground. Each
     * step runs even if an earlier one fails.
     */
    private fun stopRinging() {
        // Each step is guarded so one failure cannot skip the rest; the finally block runs the
        // cleanup even if removeCallbacks throws.
        try { releaseRingNetCallback("stopRinging") } catch (_: Throwable) {}
        try {
            handler.removeCallbacks(timeoutR)
        } finally {
            try { ringtone?.stop() } catch (_: Throwable) {}
            ringtone = null
            try { vibrator?.cancel() } catch (_: Throwable) {}
            vibrator = null
            // Cleared so the timeout and network callbacks become no-ops and a new start is not
            // treated as busy.
            ringingCallId = null
            try { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE) } catch (_: Throwable) {}
        }
    }

    override fun onDestroy() {
        // Also covers the system destroying the service while still ringing.
        stopRinging()
        TBLog.log("call.ringtone.fgs onDestroy stopped")
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
