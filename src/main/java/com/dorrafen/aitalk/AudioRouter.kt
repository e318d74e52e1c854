package com.dorrafen.aitalk

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * AudioRouter — shell-owned AudioManager policy.
 * Owner of setMode / setCommunicationDevice / setSpeakerphoneOn.
 */
object AudioRouter {

    private const val TAG = "AiTalkShell"

    private var focusRequest: AudioFocusRequest? = null
    private var savedMode: Int = AudioManager.MODE_NORMAL
    /** Current output route. true = speaker, false = earpiece. */
    @Volatile var isSpeaker: Boolean = true
    @Volatile var inCallSession: Boolean = false
        private set

    /** Bumped on every session boundary and ladder cancel. Delayed work
     *  compares it to discard a run that belongs to an older session. */
    @Volatile private var sessionGeneration: Int = 0

    /** UI intent stashed via setSpeaker(); applied at the next enterCallSession. */
    @Volatile private var desiredSpeaker: Boolean? = null

    /** Last value passed to applySpeakerPolicy; a changed value counts as a user action. */
    @Volatile private var lastRequestedSpeaker: Boolean? = null

    /** One-shot route re-assert consumed on the first observed playback of the session. */
    @Volatile private var routeReasserted: Boolean = false

    /** Page call lifetime flag. The heartbeat watchdog and exitCallSession read it
     *  to decide whether a silent or ending session may release the route. */
    @Volatile var pageCallActive: Boolean = false

    /** Whether our comm device was actually written this session, how often, and the last type. */
    @Volatile private var routeWritten: Boolean = false
    @Volatile private var routeWrites: Int = 0
    @Volatile private var lastBoundDevice: String = "none"
    /** True once a voice-communication player was observed this session (verdict logging). */
    @Volatile var commPlayerEverSeenThisSession: Boolean = false
    /** Silent comm-route pre-warm playback already done this session. */
    @Volatile private var prewarmDone: Boolean = false

    /** Call id used for the verdict lines when no call window id is pinned. */
    @Volatile var lastKnownCallId: String? = null

    // ── Call audio observability ──────────────────────────────────────────
    /** Source and time of the last session open. */
    @Volatile var lastSessionSrc: String = "(none)"
        private set
    @Volatile var lastSessionAtMs: Long = -1L
        private set
    @Volatile var lastFocusResultName: String = "(none)"
        private set

    /** Media-only demotion gates used by evaluateOutputPolicy. */
    private const val MEDIA_POLICY_MIN_AGE_MS = 3000L      // never act in the first 3s of a window
    private const val U2_ABSENCE_MS = 2000L                // voice player must be absent >=2s before judging media
    private const val MEDIA_POLICY_MIN_U1 = 2              // need a few media observations, not one stray event
    @Volatile var mediaPolicyActive: Boolean = false

    /** u2Obs = voice-communication player observations, u1Obs = media player
     *  observations. Set by notePlaybackObservation; reset per window. They drive
     *  the per-window CALL-AUDIO-TYPE line and the media-only demotion. */
    @Volatile private var u2Obs: Int = 0
    @Volatile private var u1Obs: Int = 0

    /** Playout start of the window, set once by notePlayoutStart. */
    @Volatile private var playoutStartMs: Long = -1L
    /** First and last setCommunicationDevice write of the window. */
    @Volatile private var firstDeviceWriteMs: Long = -1L
    @Volatile private var lastDeviceWriteMs: Long = -1L
    @Volatile private var callWindowStartMs: Long = 0L

    /** Id of the open call window; cleared once its CALL-AUDIO-TYPE line is emitted. */
    @Volatile private var callWindowId: String? = null
    /** Set once this window's media-only demotion has fired. Reset in beginCallWindow. */
    @Volatile private var policyDemotedThisWindow: Boolean = false
    /** Set once this window re-engaged comm policy after a media demotion. Reset in beginCallWindow. */
    @Volatile private var policyReengagedThisWindow: Boolean = false
    /** Whether this window was opened by an in-session re-entry. */
    @Volatile private var callWindowReentry: Boolean = false
    /** First and last voice player observation times of the window. */
    @Volatile private var u2FirstObsMs: Long = -1L
    @Volatile private var u2LastObsMs: Long = -1L
    @Volatile var callKindThisWindow: String = "unknown"
    @Volatile var firstPlaybackClassLoggedThisWindow: Boolean = false

    fun notePlaybackObservation(hasVoicePlayer: Boolean, hasMediaPlayer: Boolean) {
        // Observations outside a session are dropped, so counts never carry into a window that has
        // not begun.
        if (!inCallSession) return
        val now = TBLog.uptimeMs()
        if (hasVoicePlayer) {
            u2Obs++
            if (u2FirstObsMs < 0L) u2FirstObsMs = now
            u2LastObsMs = now
        }
        if (hasMediaPlayer) u1Obs++
    }

    /** Live output policy: a voice-communication stream keeps comm policy; a
     *  window that only shows media players for long enough is demoted out of
     *  MODE_IN_COMMUNICATION so the media stream is not ducked. */
    fun evaluateOutputPolicy(context: Context, hasVoice: Boolean, hasMedia: Boolean) {
        synchronized(AUDIO_LOCK) {
        if (!inCallSession) return
        // communication device APIs are API 31.
        if (Build.VERSION.SDK_INT < 31) return
        val ctx = context.applicationContext
        // RE-ENGAGE: a voice-comm stream appeared while we were in media policy.
        if (hasVoice && mediaPolicyActive && !policyReengagedThisWindow) {
            // The re-engage latch is set before the route write, so a second voice report in this
            // window cannot re-enter.
            policyReengagedThisWindow = true
            TBLog.log(
                "audio.policy RE-ENGAGE comm — voice stream appeared " +
                    "(u2Obs=${u2Obs} u1Obs=${u1Obs}) ageMs=${TBLog.uptimeMs() - callWindowStartMs} — latched for this window"
            )
            leaveMediaPolicy(ctx, "policy-reengage")
            return
        }
        if (mediaPolicyActive) return                 // already out of comm policy this window
        // Each window demotes at most once and re-engages at most once. After a re-engage, the
        // window never demotes again, even if voice goes quiet. Only a user toggle in
        // applySpeakerPolicy clears these latches.
        if (policyDemotedThisWindow || policyReengagedThisWindow) return
        if (hasVoice) return                          // voice-comm stream is live → never demote
        val now = TBLog.uptimeMs()
        val age = now - callWindowStartMs
        // "absent" is measured from the LAST voice observation, not from window start.
        val u2AbsentForMs = if (u2LastObsMs < 0L) age else now - u2LastObsMs
        if (u2AbsentForMs < U2_ABSENCE_MS) return
        // Demotion needs all three gates at once. With voice last seen at 1500ms, a check at
        // 3200ms gives 1700ms of absence and does nothing. At 3600ms the absence is 2100ms, so the
        // window demotes once u1Obs >= 2. If voice was never seen, absence equals window age, so
        // the earliest demotion is at 3000ms.
        if (age < MEDIA_POLICY_MIN_AGE_MS || u1Obs < MEDIA_POLICY_MIN_U1) return  // demand a settled window
        policyDemotedThisWindow = true
        TBLog.log(
            "audio.policy DEMOTE media-only — u2Obs=$u2Obs u2AbsentForMs=$u2AbsentForMs " +
                "u1Obs=$u1Obs ageMs=$age kind=$callKindThisWindow " +
                "— DEGRADED-BUT-AUDIBLE: earpiece is not reachable for media, audio plays at media volume"
        )
        enterMediaPolicy(ctx, "policy-demote")
        }
    }

    /** Leave MODE_IN_COMMUNICATION→MODE_NORMAL and drop the comm-route redirect so a
     *  USAGE_MEDIA stream is NOT ducked (audible at full volume). */
    private fun enterMediaPolicy(app: Context, source: String) {
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        mediaPolicyActive = true
        // Clear the comm-device redirect first so MODE_NORMAL doesn't keep routing to the call sink.
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                am.clearCommunicationDevice()
                TBLog.log("audio.policy clearCommunicationDevice src=$source")
            } catch (e: Throwable) {
                TBLog.log("audio.policy clearCommunicationDevice FAILED src=$source cls=${e.javaClass.simpleName}")
            }
        }
        try {
            val before = am.mode
            am.mode = AudioManager.MODE_NORMAL
            // Log the readback: setMode can be accepted but ignored.
            TBLog.log("audio.policy MEDIA active src=$source mode $before→${am.mode} (media no longer ducked)")
        } catch (e: Throwable) {
            // If the mode write throws, the flag goes back to false, but the comm device cleared
            // above stays cleared.
            mediaPolicyActive = false
            TBLog.log("audio.policy MEDIA FAILED src=$source cls=${e.javaClass.simpleName} — staying in comm policy")
        }
    }

    /** Restore MODE_IN_COMMUNICATION + comm device for a window that re-engages comm
     *  policy (voice-comm stream appeared after an earlier media demote). */
    private fun leaveMediaPolicy(app: Context, source: String) {
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Clearing the flag before applySpeakerPolicy keeps that call out of its media HOLD
        // branch. Otherwise a repeat of the last requested posture would return without restoring
        // the comm device.
        mediaPolicyActive = false
        try {
            val before = am.mode
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            TBLog.log("audio.policy COMM restored src=$source mode $before→${am.mode}")
        } catch (e: Throwable) {
            TBLog.log("audio.policy COMM FAILED src=$source cls=${e.javaClass.simpleName}")
        }
        // Force a real device write on the way back.
        routeWritten = false
        applySpeakerPolicy(app, desiredSpeaker ?: isSpeaker, source)
    }

    /** Records the first playout start of the window. */
    fun notePlayoutStart() {
        if (!inCallSession) return
        if (playoutStartMs < 0L) playoutStartMs = TBLog.uptimeMs()
    }

    // ── Audio heartbeat — WebView death detection ────────────────────────
    /** Uptime ms of the most recent heartbeat. -1 = never received. */
    @Volatile var lastHeartbeatAtMs: Long = -1L
        private set
    private val hbHandler = Handler(Looper.getMainLooper())
    private var hbRunnable: Runnable? = null
    /** No heartbeat for this long during a session triggers the watchdog check. */
    const val HEARTBEAT_TIMEOUT_MS = 30_000L

    /** Resume-path drift probe: if the session is in comm policy but the mode
     *  no longer reads IN_COMMUNICATION, either refresh the mode (call still
     *  live) or end the stale session. */
    fun refreshSessionIfDrifted(context: Context, source: String) {
        val app = context.applicationContext
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (!inCallSession) return
        if (mediaPolicyActive) return
        val cur = am.mode
        if (cur == AudioManager.MODE_IN_COMMUNICATION) return
        // Mode says not in-call — require a live call signal before treating this
        // as real drift; otherwise end the session.
        var recordings = 0
        try {
            recordings = am.activeRecordingConfigurations.size
        } catch (_: Throwable) {
        }
        var commPlay = 0
        try {
            commPlay = am.activePlaybackConfigurations.count {
                it.audioAttributes.usage == AudioAttributes.USAGE_VOICE_COMMUNICATION ||
                    it.audioAttributes.usage == AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING
            }
        } catch (_: Throwable) {
        }
        // A recent heartbeat means the call is alive even when capture is idle.
        val hbAgeMs = if (lastHeartbeatAtMs > 0) TBLog.uptimeMs() - lastHeartbeatAtMs else Long.MAX_VALUE
        // A heartbeat within 30s wins over the capture and playback counts. lastHeartbeatAtMs at
        // -1 gives Long.MAX_VALUE, so a call that never sent a heartbeat cannot pass here.
        if (hbAgeMs < HEARTBEAT_TIMEOUT_MS) {
            TBLog.log("audio.session.drift src=$source mode=$cur — heartbeat ${hbAgeMs}ms ago, call IS live → refresh (NOT stale)")
            refreshSessionInternal(app, source)
            return
        }
        // Without a recent heartbeat, the session survives only if something is recording or a
        // voice-communication player is active. Otherwise it ends with a drift- source, which also
        // releases the comm device.
        if (recordings == 0 && commPlay == 0) {
            Log.w(TAG, "[shell-audio] drift src=$source mode=$cur but NO live call (rec=0 commPlay=0, hbAge=${hbAgeMs}ms) — stale session, ending")
            TBLog.log("audio.session.drift src=$source mode=$cur STALE (rec=0 commPlay=0 hbAge=${hbAgeMs}ms) → exitCallSession, no re-arm")
            exitCallSession(app, "drift-staleSession")
            return
        }
        Log.w(TAG, "[shell-audio] session.drift detected src=$source mode=$cur, refreshing")
        TBLog.log("audio.session.drift src=$source mode=$cur → refresh")
        refreshSessionInternal(app, source)
    }

    @SuppressLint("WrongConstant")
    fun enterCallSession(context: Context, source: String) {
        synchronized(AUDIO_LOCK) {
        val app = context.applicationContext
        val grant = ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO)
        if (grant != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "[shell-audio] enterCallSession src=$source SKIPPED — RECORD_AUDIO not granted")
            TBLog.log("audio.enterCallSession src=$source SKIPPED (RECORD_AUDIO ungranted)")
            return
        }
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val modeBefore = am.mode
        Log.i(TAG, "[shell-audio] enterCallSession src=$source inSession=$inCallSession modeBefore=$modeBefore")
        TBLog.log("audio.enterCallSession.begin src=$source inSession=$inCallSession modeBefore=$modeBefore")

        if (inCallSession) {
            // Mode-only refresh, NO device write: bouncing the mode cannot touch an already-bound device.
            val before = am.mode
            if (before != AudioManager.MODE_IN_COMMUNICATION) {
                am.mode = AudioManager.MODE_IN_COMMUNICATION
                val after = am.mode
                lastModeSetReadback = after
                Log.w(TAG, "[shell-audio] enterCallSession mode-only refresh $before→$after (in-session)")
                TBLog.log("audio.enterCallSession mode-only-refresh $before→$after (in-session, no device write)")
            } else {
                TBLog.log("audio.enterCallSession NO-OP (already in session, mode OK)")
            }
            // A page-started re-entry opens a new call window.
            val isNewCall = source.startsWith("page-onCallStart")
            // Only a source starting with page-onCallStart counts as a new call. Every other
            // in-session entry keeps the current window and route flags.
            if (isNewCall) {
                beginCallWindow(lastKnownCallId, reentry = true)
            }
            // Reset per-call route state ONLY on a page-started re-entry; any other
            // re-entry during a live call keeps the route it already owns.
            if (isNewCall) {
                routeReasserted = false
                routeWritten = false
                TBLog.log("audio.enterCallSession in-session branch — per-call route flags RESET src=$source (new call gets a real write)")
            } else {
                TBLog.log("audio.enterCallSession in-session branch — reset SKIPPED src=$source (re-entry during a live call, route already owned)")
            }
            lastSessionSrc = source
            lastSessionAtMs = TBLog.uptimeMs()
            return
        }

        // mode write unconditional on full entry
        val modeBeforeWrite = am.mode
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        val after = am.mode
        lastModeSetReadback = after
        Log.i(TAG, "[shell-audio] enterCallSession mode-write $modeBeforeWrite→$after (forced)")
        TBLog.log("audio.enterCallSession mode-write $modeBeforeWrite→$after (forced)")

        // A leftover request is abandoned so only one focus request is ever held. exitCallSession
        // abandons whatever focusRequest points to.
        if (focusRequest != null) {
            Log.w(TAG, "[shell-audio] focusRequest already exists (leaked?) — abandoning before re-request")
            TBLog.log("audio.focus WARN abandoning stale focusRequest before re-request")
            try {
                am.abandonAudioFocusRequest(focusRequest!!)
            } catch (e: Throwable) { /* ignore */ }
            focusRequest = null
        }

        // focus request unconditional
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(attrs)
            .setAcceptsDelayedFocusGain(true)
            .setOnAudioFocusChangeListener(focusChangeListener)
            .build()
        focusRequest = req
        val gr = am.requestAudioFocus(req)
        val grName = when (gr) {
            AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> "GRANTED"
            AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> "DELAYED"
            AudioManager.AUDIOFOCUS_REQUEST_FAILED -> "FAILED"
            else -> "OTHER($gr)"
        }
        lastFocusResultName = grName
        Log.i(TAG, "[shell-audio] requestAudioFocus(USAGE_VOICE_COMMUNICATION) → $grName")
        TBLog.log("audio.requestAudioFocus(USAGE_VOICE_COMMUNICATION,GAIN_TRANSIENT) → $grName")

        lastSessionSrc = source
        lastSessionAtMs = TBLog.uptimeMs()
        // inCallSession must be true before applyOpeningPosture below. Otherwise setSpeaker would
        // only stash the intent again instead of writing the route.
        inCallSession = true
        ActiveCallOverlayController.notifyCallStateChanged("enterCallSession:comm")
        // The bump invalidates delayed work of the previous session, such as the nudge return and
        // the FGS abort watchdog.
        sessionGeneration += 1

        // Reset per-session route observability.
        routeWritten = false
        routeReasserted = false
        routeWrites = 0
        lastBoundDevice = "none"
        commPlayerEverSeenThisSession = false
        prewarmDone = false
        beginCallWindow(lastKnownCallId, reentry = false)
        listener?.onSessionEnter()
        // Stash-and-apply: a speaker intent stated before the session opened is applied now.
        val stated = desiredSpeaker
        val routeState: String
        if (stated != null) {
            TBLog.log("audio.session.stashedIntent APPLYING want=${if (stated) "SPEAKER" else "EARPIECE"} src=$source (stash-and-apply at session open)")
            routeState = "WRITTEN-AT-OPEN(${if (stated) "SPEAKER" else "EARPIECE"})"
        } else {
            routeState = "PENDING(no intent stated — will be set by setSpeaker/onCallStart)"
        }
        TBLog.log("audio.session.SUMMARY src=$source mode=IN_COMMUNICATION focus=$grName route=$routeState recordAudioGranted=true")
        // With no stated intent, no route is written at open. The first write comes from a later
        // setSpeaker or reassert.
        if (stated != null) {
            applyOpeningPosture(context, stated, "$source-session-open")
        }
        // Pre-warm once per session so the comm route does not first-bind on the call's audio.
        preWarmCommOutput(context.applicationContext, source)
        // Pre-warm follows the opening posture so it aims at the device just chosen. With no
        // intent it aims at the earpiece side, since desiredSpeaker ?: false is false.
        startCallFgsAtDial(context, source)
        // Route defender — once per session.
        registerRouteDefender(context.applicationContext)
        }
    }

    private var nudgeReturnRunnable: Runnable? = null
    @Volatile private var nudgeLadderInFlight: Boolean = false

    fun setSpeaker(context: Context, on: Boolean, source: String) {
        synchronized(AUDIO_LOCK) {
        // The intent is stored even in a session, so a later reassert or media re-engage uses it.
        desiredSpeaker = on
        if (inCallSession) {
            ProximityLock.onSpeakerChanged(context, on)
            applySpeakerPolicy(context.applicationContext, on, source)
            return
        }
        // no active session yet — record intent only; mode write belongs to enterCallSession
        Log.i(TAG, "[shell-audio] setSpeaker($on) src=$source deferred (no session yet) — intent recorded")
        TBLog.log("audio.setSpeaker($on) src=$source DEFERRED-NO-SESSION (intent recorded, applied at session start)")
        }
    }

    @SuppressLint("WrongConstant")
    private fun applySpeakerPolicy(app: Context, on: Boolean, source: String) {
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val modeBefore = am.mode
        // A changed request is treated as a user action; a repeat is not.
        val userInitiated = lastRequestedSpeaker == null || lastRequestedSpeaker != on
        lastRequestedSpeaker = on
        if (mediaPolicyActive) {
            if (!userInitiated) {
                TBLog.log("audio.policy HOLD src=$source setSpeaker($on) is a repeat, not a user action — media policy kept, no mode write")
                return
            }
            TBLog.log("audio.policy CANCELLED-BY-USER src=$source setSpeaker($on) — honouring the toggle, re-arming the fallback (demote may re-fire if the call is still media-only)")
            // Clearing both latches re-arms evaluateOutputPolicy, so a call that is still
            // media-only can demote again after this toggle.
            policyDemotedThisWindow = false
            policyReengagedThisWindow = false
        }
        // Skip check compares the BOUND device type, not the speakerphone flag.
        if (Build.VERSION.SDK_INT >= 31) {
            val targetType = if (on) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                             else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            var boundType: Int? = null
            try { boundType = am.communicationDevice?.type } catch (_: Throwable) {}
            // The skip needs a confirmed write this session, a matching bound type and comm mode.
            // Clearing routeWritten forces the write. An earpiece request that resolved to an
            // external device reads back as the external type, so it never equals the earpiece
            // type and is always re-written.
            if (routeWritten && boundType != null && boundType == targetType
                && modeBefore == AudioManager.MODE_IN_COMMUNICATION) {
                isSpeaker = on
                TBLog.log("audio.setSpeaker($on) src=$source NO-OP (already written this session, bound type=$boundType)")
                return
            }
            TBLog.log("audio.setSpeaker($on) src=$source APPLY want=$targetType bound=$boundType mode=$modeBefore firstWriteOfSession=${!routeWritten}")
        }
        // Any applied write leaves media policy, because the mode goes back to IN_COMMUNICATION
        // just below.
        mediaPolicyActive = false
        if (modeBefore != AudioManager.MODE_IN_COMMUNICATION) {
            am.mode = AudioManager.MODE_IN_COMMUNICATION
        }
        // Single write (the applied branch).
        applyRouteInternal(app, on, source)
        // The owned type records the device the write chose, an external one for an earpiece
        // request, so the defender takes that device's echo as our own.
        ownedDeviceType = pickCommDevice(am, on)?.type ?: if (on) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        routeWrites++
        lastBoundDevice = if (on) "SPEAKER" else "EARPIECE"

        val modeAfterWrite = am.mode
        TBLog.log("audio.route ${if (on) "SPEAKER" else "EARPIECE"} src=$source mode $modeBefore→$modeAfterWrite (single write, communication policy)")
    }

    @SuppressLint("WrongConstant")
    private fun applyRouteInternal(app: Context, on: Boolean, source: String) {
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= 31) {
            val targetType = if (on) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                             else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            // Snapshot per write so decisions never ride a stale device list.
            val external = try {
                am.availableCommunicationDevices.firstOrNull { it.type in EXTERNAL_COMM_TYPES }
            } catch (_: Throwable) { null }
            var target: AudioDeviceInfo? = null
            if (!on && external != null) {
                // Check whether the external output also has a matching input.
                val inputs = try {
                    am.getDevices(AudioManager.GET_DEVICES_INPUTS).map { it.type }.distinct()
                } catch (_: Throwable) { emptyList() }
                val captureLeg = external.type in inputs
                TBLog.log("audio.route EXTERNAL device type=${external.type} preferred over builtin earpiece src=$source micInputPresent=$captureLeg inputs=$inputs")
                if (!captureLeg) {
                    TBLog.log("audio.route WARN external out type=${external.type} has NO matching input — capture may stay on the built-in mic")
                }
                target = pickCommDevice(am, on)
            } else {
                if (on && external != null) {
                    TBLog.log("audio.route explicit SPEAKER request overrides connected external type=${external.type} src=$source")
                }
                target = pickCommDevice(am, on)
            }
            if (target != null) {
                // A failed or throwing write returns without setting routeWritten or isSpeaker, so
                // the next applySpeakerPolicy attempts the write again.
                val ok = try { am.setCommunicationDevice(target) } catch (t: Throwable) {
                    TBLog.log("audio.setCommunicationDevice THREW cls=${t.javaClass.simpleName} src=$source")
                    false
                }
                Log.i(TAG, "[shell-audio] setCommunicationDevice(type=$targetType id=${target.id}) → $ok src=$source")
                noteDeviceWrite()
                TBLog.log("audio.setCommunicationDevice(type=$targetType) → $ok src=$source (no pre-clear)")
                if (ok) {
                    routeWritten = true
                    isSpeaker = on
                } else {
                    TBLog.log("audio.setCommunicationDevice FAILED src=$source — leaving existing route intact, NOT clearing")
                }
                return
            } else {
                Log.w(TAG, "[shell-audio] no availableCommunicationDevice type=$targetType; fallback setSpeakerphoneOn($on)")
                TBLog.log("audio.setCommunicationDevice(type=$targetType) UNAVAILABLE; fallback speakerphoneOn($on)")
                // The speakerphone fallback never sets routeWritten, so the dedup in
                // applySpeakerPolicy never skips after it.
                am.isSpeakerphoneOn = on
            }
        } else {
            am.isSpeakerphoneOn = on // pre-31 fallback
            Log.i(TAG, "[shell-audio] setSpeakerphoneOn($on) [pre-31 fallback] src=$source")
            TBLog.log("audio.setSpeakerphoneOn($on) [pre-31] src=$source")
        }
        isSpeaker = on
    }

    private const val REASSERT_FALLBACK_MS = 2500L

    fun exitCallSession(context: Context, source: String) {
        synchronized(AUDIO_LOCK) {
        val app = context.applicationContext
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        Log.i(TAG, "[shell-audio] exitCallSession src=$source inSession=$inCallSession")
        TBLog.log("audio.exitCallSession src=$source inSession=$inCallSession")

        // The proximity lock dies with the session.
        ProximityLock.onCallEnd(source)
        cancelFgsAbortTimer("exit:$source")
        fgsStartedAtDial = false
        unregisterRouteDefender(context.applicationContext, source)

        // One grep-able verdict line per call: device kind + flags at the end.
        val durMs = if (lastSessionAtMs > 0) TBLog.uptimeMs() - lastSessionAtMs else -1L
        // The verdict lines come first because the fields they print are reset further down.
        emitCallAudioType("session-end:$source")
        TBLog.log("audio.SESSION-VERDICT src=$source durMs=$durMs routeWrites=$routeWrites " +
            "lastDevice=$lastBoundDevice routeEverWritten=$routeWritten reassertRan=$routeReasserted " +
            "commPlayerEverSeen=$commPlayerEverSeenThisSession focus=$lastFocusResultName modeReadback=$lastModeSetReadback " +
            "pageCallActive=$pageCallActive callId=${lastKnownCallId ?: "unknown"}")
        // FGS lifetime == audio-route lifetime.
        try {
            context.applicationContext.stopService(Intent(context.applicationContext, CallForegroundService::class.java))
            TBLog.log("call.fgs STOP requested src=$source")
        } catch (e: Throwable) {
            TBLog.log("call.fgs STOP FAILED src=$source cls=${e.javaClass.simpleName}")
        }
        // Teardown evidence must survive a process kill.
        TBLog.flush()
        // A no-op exit still drops the stashed intent and route flags, so a setSpeaker made with
        // no session does not replay on the next dial.
        if (!inCallSession) {
            // Dormant desired state must not replay on the next dial.
            cancelNudgeLadder("exit-noop:$source")
            desiredSpeaker = null
            routeWritten = false
            routeReasserted = false
            TBLog.log("audio.exitCallSession NO-OP (not in session) — per-call route state cleared")
            return
        }
        // Release the comm-device binding and return to MODE_NORMAL.
        //
        // watchdog-* and drift-* teardown sources release the bound device even
        // when pageCallActive is stale; other sources leave a live page call's
        // route bound.
        if (Build.VERSION.SDK_INT >= 31) {
            val watchdogRelease = source.startsWith("watchdog-") || source.startsWith("drift-")
            // Only watchdog- and drift- sources release the device while pageCallActive is set.
            // Any other source, such as exitAppMode-safety, leaves a live page call's device
            // bound.
            if (pageCallActive && !watchdogRelease) {
                TBLog.log("audio.clearCommunicationDevice SKIPPED src=$source — page call still live, leaving route bound")
            } else {
                if (pageCallActive) TBLog.log("audio.clearCommunicationDevice src=$source — watchdog release overrides stale pageCallActive")
                am.clearCommunicationDevice()
                Log.i(TAG, "[shell-audio] clearCommunicationDevice")
                TBLog.log("audio.clearCommunicationDevice")
            }
        } else {
            am.isSpeakerphoneOn = false
        }
        // Drop audio focus explicitly.
        val fr = focusRequest
        if (fr != null) {
            val gr = am.abandonAudioFocusRequest(fr)
            val grName = when (gr) {
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> "GRANTED"
                AudioManager.AUDIOFOCUS_REQUEST_FAILED -> "FAILED"
                else -> "OTHER($gr)"
            }
            Log.i(TAG, "[shell-audio] abandonAudioFocusRequest → $grName")
            TBLog.log("audio.abandonAudioFocusRequest → $grName")
        }
        focusRequest = null

        val modeBefore = am.mode
        am.mode = AudioManager.MODE_NORMAL
        val modeAfter = am.mode
        lastModeSetReadback = modeAfter
        Log.i(TAG, "[shell-audio] exitCallSession mode $modeBefore→$modeAfter (MODE_NORMAL)")
        TBLog.log("audio.exitCallSession mode $modeBefore→$modeAfter (MODE_NORMAL, AUDIO-MEDIA-1)")
        if (modeAfter != AudioManager.MODE_NORMAL) {
            Log.w(TAG, "[shell-audio] exitCallSession MODE_NORMAL write REJECTED (readback=$modeAfter)")
            TBLog.log("audio.exitCallSession MODE_NORMAL WRITE REJECTED readback=$modeAfter")
        }

        cancelHeartbeatWatchdog()
        cancelNudgeLadder("exit:$source")
        inCallSession = false
        ActiveCallOverlayController.notifyCallStateChanged("exitCallSession:$source")
        routeWritten = false
        routeReasserted = false
        desiredSpeaker = null // drop intent on teardown
        // The speaker default also makes a later applyRouteInternal failure leave isSpeaker as
        // true.
        isSpeaker = true // post-call default is loudspeaker
        mediaPolicyActive = false // call over — policy is reset for the next window
        listener?.onSessionExit()
        }
    }

    private const val PREWARM_MS = 150
    private const val FGS_ABORT_TIMEOUT_MS = 70_000L
    @Volatile private var fgsStartedAtDial: Boolean = false
    private var fgsAbortRunnable: Runnable? = null

    private const val FOREIGN_REASSERT_MAX = 3
    private const val FOREIGN_REASSERT_MIN_GAP_MS = 300L
    private const val NUDGE_RETURN_MS = 150L

    private var listener: StateListener? = null

    // ── Route defender state ───────────────────────────────────────────────
    private var commDeviceListener: Any? = null // OnCommunicationDeviceChangedListener (API 31)
    @Volatile private var foreignReassertCount: Int = 0
    @Volatile private var lastForeignReassertAtMs: Long = 0L
    @Volatile private var foreignConceded: Boolean = false
    @Volatile private var ownedDeviceType: Int? = null
    private val foreignExec: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "route-defend").apply { isDaemon = true } }

    /** Serializes the mutable-state commits across enterCallSession /
     *  exitCallSession / setSpeaker and the delayed route work. Reentrant. */
    private val AUDIO_LOCK = Any()

    @Volatile var inAppMode = false
        private set

    /** Mode read back after the last mode write (or observation in enterAppMode). */
    @Volatile var lastModeSetReadback: Int = 0
        private set

    /** Log-only audio focus change listener. */
    private val focusChangeListener = AudioManager.OnAudioFocusChangeListener { change ->
        val name = when (change) {
            // Focus changes are only logged. Nothing here pauses or ducks on loss.
            AudioManager.AUDIOFOCUS_GAIN -> "GAIN"
            AudioManager.AUDIOFOCUS_LOSS -> "LOSS"
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> "LOSS_TRANSIENT"
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> "LOSS_TRANSIENT_CAN_DUCK"
            else -> "OTHER($change)"
        }
        TBLog.log("audio.focusChange $name")
    }

    /** Device types preferred over the builtin earpiece when connected. */
    private val EXTERNAL_COMM_TYPES = setOf(
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_HEARING_AID,
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_USB_DEVICE,
    )

    fun beginCallWindow(callId: String?, reentry: Boolean) {
        // A window still holding an id or counts is flushed before the reset, so its line is not
        // lost.
        if (callWindowId != null || u1Obs + u2Obs > 0) {
            emitCallAudioType("next-call-starting")
        }
        callWindowId = callId
        // Reset the per-window state, including the demotion latches: the object
        // outlives a single call, so they would otherwise stay set.
        callWindowStartMs = TBLog.uptimeMs()
        callKindThisWindow = "unknown"
        firstPlaybackClassLoggedThisWindow = false
        policyDemotedThisWindow = false
        policyReengagedThisWindow = false
        lastRequestedSpeaker = null
        u1Obs = 0
        u2Obs = 0
        u2FirstObsMs = -1L
        u2LastObsMs = -1L
        playoutStartMs = -1L
        firstDeviceWriteMs = -1L
        lastDeviceWriteMs = -1L
        callWindowReentry = reentry
    }

    fun noteDeviceWrite() {
        val now = TBLog.uptimeMs()
        if (firstDeviceWriteMs < 0L) {
            firstDeviceWriteMs = now
        }
        lastDeviceWriteMs = now
    }

    fun emitCallAudioType(reason: String) {
        if (u1Obs + u2Obs == 0 && callWindowId == null) return
        val u2Seen = u2Obs > 0
        // Integer percent of voice observations, so 3 voice and 9 media gives 25. It is -1 when a
        // window id exists but nothing was observed.
        val u2Share = if (u1Obs + u2Obs == 0) -1 else (u2Obs * 100 / (u1Obs + u2Obs))
        // A negative value means the device was written before playout started. A write at 1000ms
        // with playout at 1400ms gives -400.
        val deviceWriteVsPlayoutMs = if (firstDeviceWriteMs >= 0L && playoutStartMs >= 0L) {
            firstDeviceWriteMs - playoutStartMs
        } else null
        val id = callWindowId ?: lastKnownCallId ?: "unknown"
        TBLog.log(
            "audio.CALL-AUDIO-TYPE kind=$callKindThisWindow cid=$id reason=$reason " +
                "u2Seen=$u2Seen u2Obs=$u2Obs u1Obs=$u1Obs u2Share=$u2Share " +
                "u2FirstObsMs=$u2FirstObsMs u2LastObsMs=$u2LastObsMs " +
                "deviceWriteVsPlayoutMs=${deviceWriteVsPlayoutMs ?: "n/a"} " +
                "sessionReentry=$callWindowReentry durMs=${TBLog.uptimeMs() - callWindowStartMs}"
        )
        // One line per call window — clear the id so a second flush can't double-emit.
        callWindowId = null
        u1Obs = 0
        u2Obs = 0
        u2FirstObsMs = -1L
        u2LastObsMs = -1L
    }

    /** Plays a short silent voice-communication burst once per session, aimed at
     *  the desired comm device, so the output path is already open. */
    private fun preWarmCommOutput(app: Context, source: String) {
        if (prewarmDone) return
        // The flag is set before the attempt, so a failed pre-warm is not retried within the same
        // session.
        prewarmDone = true
        try {
            val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val boundBefore = if (Build.VERSION.SDK_INT >= 31) {
                try { am.communicationDevice?.type } catch (_: Throwable) { null }
            } else null
            val target = if (Build.VERSION.SDK_INT >= 31) {
                try { pickCommDevice(am, desiredSpeaker ?: false) } catch (_: Throwable) { null }
            } else null
            val sr = 48000
            val frames = sr * PREWARM_MS / 1000
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
            val fmt = AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(sr).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()
            // 48000 Hz * 150ms / 1000 = 7200 frames. At 16-bit mono, that needs 14400 bytes, which
            // is frames * 2. A MODE_STATIC track must be written before play.
            val track = AudioTrack.Builder().setAudioAttributes(attrs).setAudioFormat(fmt)
                .setBufferSizeInBytes(frames * 2).setTransferMode(AudioTrack.MODE_STATIC).build()
            val aimed = if (target != null) {
                try { track.setPreferredDevice(target) } catch (_: Throwable) { false }
            } else false
            track.write(ShortArray(frames), 0, frames) // silence
            track.play()
            TBLog.log("[route] PREWARM played=${PREWARM_MS}ms dev=$boundBefore src=$source scope=session target=${target?.type ?: "none"} aimed=$aimed")
            // Stop + release once the silent burst has played out.
            hbHandler.postDelayed({ try { track.stop() } catch (_: Throwable) {}
                // 150ms of audio plus 200ms of slack, so release happens at 350ms.
                try { track.release() } catch (_: Throwable) {} }, PREWARM_MS + 200L)
        } catch (t: Throwable) {
            TBLog.log("[route] PREWARM FAILED src=$source cls=${t.javaClass.simpleName} msg=${t.message}")
        }
    }

    /** Starts the call foreground service at dial and arms a watchdog that stops
     *  it if no connect cancels the timer within FGS_ABORT_TIMEOUT_MS. */
    private fun startCallFgsAtDial(context: Context, source: String) {
        val app = context.applicationContext
        if (ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            TBLog.log("call.fgs DIAL-SKIPPED src=$source — RECORD_AUDIO not granted")
            return
        }
        // Re-arm cancels any previous watchdog first.
        cancelFgsAbortTimer("re-arm")
        try {
            ContextCompat.startForegroundService(app, Intent(app, CallForegroundService::class.java))
            fgsStartedAtDial = true
            TBLog.log("call.fgs DIAL-START requested src=$source fg=${ShellState.isForeground}")
        } catch (e: Throwable) {
            TBLog.log("call.fgs DIAL-START FAILED src=$source cls=${e.javaClass.simpleName} msg=${e.message}")
            return
        }
        // The generation is captured after the service start, so any later session boundary or
        // ladder cancel makes this watchdog drop itself.
        val gen = sessionGeneration
        val abortWatchdog = Runnable {
            synchronized(AUDIO_LOCK) {
                if (gen != sessionGeneration) {
                    TBLog.log("call.fgs ABORT-TIMEOUT DROPPED — generation moved $gen->$sessionGeneration (not this call)")
                    return@Runnable
                }
                // connect is expected to call cancelFgsAbortTimer, which clears this flag, so a
                // fire that arrives after the connect does nothing.
                if (!fgsStartedAtDial) {
                    TBLog.log("call.fgs ABORT-TIMEOUT DROPPED — connect already cancelled it")
                    return@Runnable
                }
                TBLog.log("call.fgs ABORT-TIMEOUT dial=${lastKnownCallId ?: "unknown"} src=$source gen=$gen — no connect within ${FGS_ABORT_TIMEOUT_MS}ms, stopping orphaned service")
                fgsStartedAtDial = false
                try {
                    app.stopService(Intent(app, CallForegroundService::class.java))
                } catch (t: Throwable) {
                    TBLog.log("call.fgs ABORT-TIMEOUT stopService FAILED cls=${t.javaClass.simpleName}")
                }
            }
        }
        fgsAbortRunnable = abortWatchdog
        hbHandler.postDelayed(abortWatchdog, FGS_ABORT_TIMEOUT_MS)
        TBLog.log("call.fgs abort-watchdog ARMED ${FGS_ABORT_TIMEOUT_MS}ms gen=$gen src=$source")
    }

    /** Cancels the pending dial-time FGS abort watchdog. */
    fun cancelFgsAbortTimer(reason: String) {
        synchronized(AUDIO_LOCK) {
            // The flag is cleared even when no watchdog is pending.
            fgsStartedAtDial = false
            fgsAbortRunnable?.let {
                hbHandler.removeCallbacks(it); fgsAbortRunnable = null
                TBLog.log("call.fgs abort-watchdog CANCELLED reason=$reason")
            }
        }
    }

    /** Applies the call's opening posture (stated intent, else the fallback) and
     *  schedules a one-shot route re-assert in case the call stream is never observed. */
    fun applyOpeningPosture(context: Context, fallback: Boolean, source: String) {
        // enterCallSession passes the stated intent as fallback, so want equals desiredSpeaker
        // there. The fallback matters only when desiredSpeaker is null.
        val want = desiredSpeaker ?: fallback
        TBLog.log("audio.openingPosture src=$source want=${if (want) "SPEAKER" else "EARPIECE"} (page=$desiredSpeaker fallback=$fallback)")
        setSpeaker(context, want, source)
        val app = context.applicationContext
        // This timer holds no generation check. It relies on inCallSession and the one-shot flag,
        // and reassertRouteOnPlaybackAppeared re-checks both under the lock.
        hbHandler.postDelayed({
            // skip if the re-assert already ran or a nudge ladder is in flight
            if (inCallSession && !routeReasserted && !nudgeLadderInFlight) {
                TBLog.log("audio.route.reassert FALLBACK fired after ${REASSERT_FALLBACK_MS}ms (call stream never observed)")
                reassertRouteOnPlaybackAppeared(app, "fallback-timer")
            }
        }, REASSERT_FALLBACK_MS)
    }

    /** Watches communication-device changes during a session so a foreign
     *  write can be answered. Disarmed in exitCallSession. */
    private fun registerRouteDefender(app: Context) {
        if (Build.VERSION.SDK_INT < 31) return
        // A second entry into the same session does not add a second listener, and it keeps the
        // current reassert count.
        if (commDeviceListener != null) return // already armed this session
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        try {
            val l = AudioManager.OnCommunicationDeviceChangedListener { dev ->
                onCommunicationDeviceChanged(app, dev?.type, dev?.id)
            }
            am.addOnCommunicationDeviceChangedListener(foreignExec, l)
            commDeviceListener = l
            foreignReassertCount = 0
            foreignConceded = false
            TBLog.log("[route] defender REGISTERED max=$FOREIGN_REASSERT_MAX minGap=${FOREIGN_REASSERT_MIN_GAP_MS}ms")
        } catch (t: Throwable) {
            TBLog.log("[route] defender REGISTER FAILED cls=${t.javaClass.simpleName} msg=${t.message}")
        }
    }

    private fun unregisterRouteDefender(app: Context, source: String) {
        if (Build.VERSION.SDK_INT < 31) return
        val l = commDeviceListener ?: return
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        try { am.removeOnCommunicationDeviceChangedListener(l as AudioManager.OnCommunicationDeviceChangedListener) } catch (_: Throwable) {}
        commDeviceListener = null
        // With no owned type, onCommunicationDeviceChanged returns early until the next route
        // write sets one.
        ownedDeviceType = null
        TBLog.log("[route] defender UNREGISTERED src=$source reasserts=$foreignReassertCount conceded=$foreignConceded")
    }

    /** Fires on OUR write + every foreign write. Ownership compare = our
     *  written device TYPE. Our own write echoes back with a matching type.
     *  Bounded: 300ms min-gap, max 3, then concede. */
    private fun onCommunicationDeviceChanged(app: Context, devType: Int?, devId: Int?) {
        // This runs on the route-defend executor thread. t0 is taken before the lock, so the
        // logged latency includes any wait for AUDIO_LOCK.
        val t0 = TBLog.uptimeMs() // defend latency measured in-line
        synchronized(AUDIO_LOCK) {
        if (!inCallSession) return // defender disarms with the session
        val owned = ownedDeviceType ?: return
        // A null type, seen after a clear, and a type equal to ours, our own write echoing back,
        // are never treated as foreign.
        if (devType == null || devType == owned) return // our write echoing back
        TBLog.log("[route] FOREIGN-WRITE observed device=$devType id=$devId ours=$owned gen=${sessionGeneration} count=${foreignReassertCount + 1}/$FOREIGN_REASSERT_MAX")
        if (foreignConceded) {
            TBLog.log("[route] FOREIGN-WRITE ignored — already conceded this session")
            return
        }
        val now = TBLog.uptimeMs()
        if (now - lastForeignReassertAtMs < FOREIGN_REASSERT_MIN_GAP_MS) {
            TBLog.log("[route] FOREIGN-WRITE re-assert SKIPPED — min gap ${FOREIGN_REASSERT_MIN_GAP_MS}ms not elapsed")
            return
        }
        // Reasserts #1 to #3 are applied. The next foreign write that passes the 300ms gap
        // concedes, and after that every foreign write is ignored until the defender is registered
        // again.
        if (foreignReassertCount >= FOREIGN_REASSERT_MAX) {
            foreignConceded = true
            TBLog.log("[route] FOREIGN-WRITE re-assert EXHAUSTED after $FOREIGN_REASSERT_MAX — conceding route to foreign writer, device=$devType (upstream fix required)")
            return
        }
        foreignReassertCount++
        lastForeignReassertAtMs = now
        // The re-write is derived from the owned type. Any owned type other than the speaker maps
        // to the earpiece request, which pickCommDevice may resolve to an external device.
        val want = owned == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
        applyRouteInternal(app, want, "foreign-reassert")
        val took = TBLog.uptimeMs() - t0
        TBLog.log("[route] FOREIGN-WRITE re-assert #$foreignReassertCount applied device=$owned latencyMs=$took (target ~50ms — measure, do not assume)")
        }
    }

    /** One-shot route re-assert once the call's playback exists. An already
     *  correct binding is left alone; a binding of the right type is nudged via
     *  the opposite device and written back after NUDGE_RETURN_MS; otherwise a
     *  single clean re-write is done. */
    fun reassertRouteOnPlaybackAppeared(context: Context, source: String) {
        synchronized(AUDIO_LOCK) {
        if (!inCallSession || routeReasserted) return
        if (nudgeLadderInFlight) {
            TBLog.log("audio.route.reassert COALESCED into in-flight ladder src=$source")
            return
        }
        val want = desiredSpeaker ?: isSpeaker
        val app = context.applicationContext
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val wantType = if (want) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        val boundBefore = if (Build.VERSION.SDK_INT >= 31) {
            try { am.communicationDevice?.type } catch (_: Throwable) { null }
        } else null
        TBLog.log("audio.route.reassert src=$source want=${if (want) "SPEAKER" else "EARPIECE"} bound=$boundBefore (call stream now exists)")
        val target = pickCommDevice(am, want)
        val bound = if (Build.VERSION.SDK_INT >= 31) {
            try { am.communicationDevice } catch (_: Throwable) { null }
        } else null
        // Both type and id must match. A bound device of the right type but a different id than
        // pickCommDevice would choose falls through to the nudge branch.
        val genuinelyCorrect = Build.VERSION.SDK_INT >= 31 && bound != null && target != null &&
            bound.type == wantType && bound.id == target.id
        if (genuinelyCorrect) {
            routeReasserted = true
            TBLog.log("[route] NUDGE-SKIP already-correct type=$wantType id=${bound!!.id} src=$source gen=$sessionGeneration (no opposite-write, no artifact)")
        } else if (Build.VERSION.SDK_INT >= 31 && boundBefore == wantType) {
            // Nudge branch: a write to the opposite posture, then a write back after
            // NUDGE_RETURN_MS. Setting routeReasserted and the in-flight flag first makes any
            // reassert in between coalesce instead of stacking a second ladder.
            routeReasserted = true
            nudgeLadderInFlight = true
            val gen = sessionGeneration
            TBLog.log("audio.route.reassert NUDGE via opposite device (no clear) src=$source want=$wantType gen=$gen")
            // applyRouteInternal sets isSpeaker on success, so the real posture is saved and
            // restored around the transient opposite write.
            val postureBefore = isSpeaker
            // The defender owns the nudge's device until the write back, so its echo is not foreign.
            ownedDeviceType = pickCommDevice(am, !want)?.type ?: ownedDeviceType
            applyRouteInternal(app, !want, "$source-nudge")
            // The nudge write is transient: keep the posture flag unchanged.
            isSpeaker = postureBefore
            val nudgeReturn = Runnable {
                // Drop if the call is gone or a newer generation has taken over.
                synchronized(AUDIO_LOCK) {
                    // The in-flight flag is cleared before the stale check, so a dropped return
                    // still unblocks later reasserts and the fallback timer.
                    nudgeLadderInFlight = false
                    if (!inCallSession || gen != sessionGeneration) {
                        TBLog.log("audio.route.reassert nudge-return DROPPED — stale (gen=$gen now=$sessionGeneration inSession=$inCallSession) src=$source")
                        return@Runnable
                    }
                    routeWritten = false
                    applySpeakerPolicy(app, want, "$source-reassert")
                    TBLog.log("audio.route.reassert nudge-return applied want=$wantType gen=$gen src=$source")
                }
            }
            nudgeReturnRunnable = nudgeReturn
            hbHandler.postDelayed(nudgeReturn, NUDGE_RETURN_MS)
        } else {
            // Bypass the applySpeakerPolicy dedup so the re-assert write genuinely fires once.
            routeWritten = false
            applySpeakerPolicy(app, want, "$source-reassert")
            // The one-shot is consumed only when the write actually landed. A media-policy HOLD or
            // a failed setCommunicationDevice leaves routeWritten false, so the next playback
            // change retries.
            routeReasserted = routeWritten
            if (!routeReasserted) TBLog.log("audio.route.reassert did NOT land src=$source — one-shot NOT consumed, will retry on next playback change")
        }
        }
    }

    /** Records a heartbeat and re-arms the watchdog. When it fires, the session
     *  ends only if neither capture nor communication playback is active. */
    fun noteHeartbeat(context: Context, source: String) {
        val app = context.applicationContext
        lastHeartbeatAtMs = TBLog.uptimeMs()
        cancelHeartbeatWatchdog()
        if (!inCallSession) {
            TBLog.log("audio.heartbeat src=$source IGNORED (no session)")
            return
        }
        val runnable = Runnable {
            if (!inCallSession) return@Runnable
            // This runs on the main looper without AUDIO_LOCK. The locked state change happens
            // inside exitCallSession.
            val am = app.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            val recordings = try { am?.activeRecordingConfigurations?.size ?: 0 } catch (_: Throwable) { 0 }
            // Voice-communication and signalling playback also count as a live call.
            val commPlayback = try {
                am?.activePlaybackConfigurations?.count {
                    val u = it.audioAttributes.usage
                    u == android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION ||
                        u == android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING
                } ?: 0
            } catch (_: Throwable) { 0 }
            // While the network is offline-pending the silence is self-inflicted:
            // pause the clock (noteHeartbeat re-arms it) instead of ending the call.
            if (pageCallActive && ShellState.networkOfflinePending) {
                // The pause re-arms through noteHeartbeat. That call also stamps
                // lastHeartbeatAtMs, so refreshSessionIfDrifted treats the call as live for the
                // next 30s.
                TBLog.log("audio.watchdog heartbeat-lost IGNORED — page call live and network offline-pending (self-inflicted silence); clock paused")
                noteHeartbeat(app, "netflap-clock-pause")
                return@Runnable
            }
            // The session ends only with zero recordings and zero comm playback. Any one of them
            // vetoes the end and re-arms another 30s wait.
            if (recordings <= 0 && commPlayback <= 0) {
                Log.w(TAG, "[shell-audio] heartbeat lost >${HEARTBEAT_TIMEOUT_MS}ms, no capture — ending session")
                TBLog.log("audio.watchdog heartbeat-lost >${HEARTBEAT_TIMEOUT_MS}ms capture=0 → exitCallSession")
                exitCallSession(app, "watchdog-heartbeatLost")
            } else {
                Log.w(TAG, "[shell-audio] heartbeat lost but call alive (rec=$recordings commPlayback=$commPlayback) — NOT ending")
                TBLog.log("audio.watchdog heartbeat-lost VETO rec=$recordings commPlayback=$commPlayback → re-arm")
                noteHeartbeat(app, "watchdog-veto-callAlive")
            }
        }
        hbRunnable = runnable
        hbHandler.postDelayed(runnable, HEARTBEAT_TIMEOUT_MS)
    }

    private fun cancelNudgeLadder(source: String) {
        val hadPending = nudgeReturnRunnable != null || nudgeLadderInFlight
        nudgeReturnRunnable?.let(hbHandler::removeCallbacks)
        nudgeReturnRunnable = null
        nudgeLadderInFlight = false
        // Bumping the generation also invalidates a pending FGS abort watchdog of this session,
        // since that watchdog compares the same counter.
        sessionGeneration += 1
        if (hadPending) {
            TBLog.log("audio.route.reassert ladder CANCELLED src=$source newGen=$sessionGeneration")
        }
    }

    private fun cancelHeartbeatWatchdog() {
        hbRunnable?.let { hbHandler.removeCallbacks(it) }
        hbRunnable = null
    }

    fun setListener(l: StateListener?) {
        listener = l
    }

    /** Records the current mode for exitAppMode; the mode itself is not changed. */
    fun enterAppMode(context: Context) {
        val am = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (inAppMode) {
            TBLog.log("audio.enterAppMode NO-OP (already in app mode)")
            return
        }
        // The mode is only recorded here. exitAppMode writes it back.
        savedMode = am.mode
        lastModeSetReadback = am.mode
        Log.i(TAG, "[shell-audio] enterAppMode observed=$savedMode (mode NOT changed — AUDIO-MEDIA-1)")
        TBLog.log("audio.enterAppMode observed=$savedMode mode_unchanged=true (AUDIO-MEDIA-1)")
        inAppMode = true
    }

    /** Ends any call session and restores the mode saved by enterAppMode. */
    fun exitAppMode(context: Context) {
        val app = context.applicationContext
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (!inAppMode) {
            TBLog.log("audio.exitAppMode NO-OP (not in app mode)")
            return
        }
        // The session is ended first because its teardown writes MODE_NORMAL, which the saved mode
        // then overwrites.
        if (inCallSession) {
            exitCallSession(app, "exitAppMode-safety")
        }
        am.mode = savedMode
        Log.i(TAG, "[shell-audio] exitAppMode restored mode=$savedMode")
        TBLog.log("audio.exitAppMode restored mode=$savedMode")
        inAppMode = false
    }

    /** Pick the comm device for the requested posture; an earpiece request
     *  prefers a connected external device. */
    private fun pickCommDevice(am: AudioManager, on: Boolean): AudioDeviceInfo? {
        if (Build.VERSION.SDK_INT < 31) return null
        val want = if (on) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        // Only an earpiece request prefers an external device. A speaker request always takes the
        // built-in speaker. The first external device in the reported list is taken, whatever the
        // order of EXTERNAL_COMM_TYPES.
        if (!on) {
            val ext = try {
                am.availableCommunicationDevices.firstOrNull { it.type in EXTERNAL_COMM_TYPES }
            } catch (t: Throwable) { null }
            if (ext != null) return ext
        }
        try {
            val devs = am.availableCommunicationDevices
            // A null result sends applyRouteInternal to setSpeakerphoneOn instead.
            return devs.firstOrNull { it.type == want }
        } catch (t: Throwable) { /* ignore */ }
        return null
    }

    private fun refreshSessionInternal(app: Context, source: String) {
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val before = am.mode
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        val readback = am.mode
        lastModeSetReadback = readback
        Log.i(TAG, "[shell-audio] refreshSession src=$source mode $before→$readback (mode-only, no device write)")
        TBLog.log("audio.refreshSession src=$source mode $before→$readback (mode-only)")
    }

    fun onCallEnd(context: Context, source: String) {
        exitCallSession(context, source)
    }

    fun enterHandsFreeMediaSession(context: Context, source: String) {
        val app = context.applicationContext
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val modeBefore = am.mode

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                am.clearCommunicationDevice()
                TBLog.log("audio.handsFreeMedia clearCommunicationDevice src=$source")
            } catch (e: Throwable) {
                TBLog.log("audio.handsFreeMedia clearCommunicationDevice FAILED cls=${e.javaClass.simpleName}")
            }
        }
        if (modeBefore != AudioManager.MODE_NORMAL) {
            am.mode = AudioManager.MODE_NORMAL
        }
        val modeAfter = am.mode

        // This session has no focus request, foreground service, route defender or new call
        // window. While media policy is set, the drift probe returns early. A voice stream
        // reported to evaluateOutputPolicy still re-engages comm mode, unless this window has
        // already re-engaged.
        mediaPolicyActive = true
        inCallSession = true
        ActiveCallOverlayController.notifyCallStateChanged("enterCallSession:media")
        sessionGeneration += 1
        routeWritten = false
        routeReasserted = false
        lastSessionAtMs = TBLog.uptimeMs()
        lastSessionSrc = source
        isSpeaker = true

        Log.i(TAG, "[shell-audio] handsFreeMedia ENTER src=$source mode $modeBefore→$modeAfter")
        TBLog.log("audio.handsFreeMedia ENTER src=$source mode $modeBefore→$modeAfter (no MODE_IN_COMMUNICATION — WebView plays USAGE_MEDIA and the mode ducks it)")
        listener?.onSessionEnter()
    }

    interface StateListener {
        fun onSessionEnter()
        fun onSessionExit()
    }
}
