package com.dorrafen.aitalk

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.json.JSONException
import org.json.JSONObject

/**
 * The embedded conference: a second WebView over the page at the rect the page reports through
 * [ConferenceBridge], owned by MainActivity.
 *
 * [ConferenceController] decides when the surface exists (with [ConferenceLifecycle]); this class
 * builds and removes it. While it loads it shows [ConferenceUi.loadingCard], offers
 * [ConferenceUi.signInCard] per [ConferenceSignIn] (sign-in runs through [SsoPoll] on the chat
 * page), retries connectivity errors per [ConferenceRecovery], and shows
 * [ConferenceUi.meetingEndedCard] when a live meeting ends. A meeting is live while the conference
 * WebView is on a page [MeetingNav.wantsFullMode] calls full; the surface then covers the whole
 * window and [MeetingForegroundService] runs.
 *
 * Bridge calls arrive on a WebView thread and are posted to the main thread; every delayed
 * callback carries its surface generation and is dropped once that surface is gone.
 */
class ConferenceSurface(
    private val act: Activity,
    private val root: FrameLayout,
    private val page: WebView
) : ConferenceHost, ConferenceController.Surface {

    companion object {
        /** How often the loading card's phase line is refreshed. */
        private const val PHASE_TICK_MS = 1_000L
        /** Delay before a recoverable load error is retried. */
        private const val RETRY_MS = 3_000L
        /** One SSO poll tick; [SSO_MAX] ticks before TIMEOUT. */
        private const val SSO_TICK_MS = 1_000L
        private const val SSO_MAX = 30
        /** A sign-in keeps the surface alive this long ([ConferenceLifecycle.shouldExist]). */
        private const val SIGNED_IN_KEEP_MS = 60 * 60 * 1000L
    }

    private val main = Handler(Looper.getMainLooper())
    private val controller = ConferenceController(this) { TBLog.log(it) }

    // Facts the lifecycle decides on.
    private var rect: ConferenceRect? = null
    private var tabOpen = false
    private var foreground = false
    /** The meeting is live: the conference WebView is on a full-mode page. */
    private var confFull = false
    private var signedInAt: Long? = null

    // The live surface.
    private var container: FrameLayout? = null
    private var web: WebView? = null
    private var card: View? = null
    private var loadingCard: View? = null
    private var loadingSince = 0L
    private var navigationStarted = false
    private var health = ConferenceRecovery.WebViewHealth.EMPTY
    private var ssoAttempt = 0

    // ─── ConferenceHost (WebView thread) ─────────────────────────────────────

    override fun onOpenConference(rectJson: String) = act.runOnUiThread {
        if (!takeRect(rectJson, "conf.open")) return@runOnUiThread
        // A surface kept while the tab was closed is reused only when its page is healthy.
        val kept = controller.exists && !tabOpen
        tabOpen = true
        TBLog.log("conf.open rect=$rect kept=$kept")
        val gen = controller.ensure("open")
        place()
        if (kept && !ConferenceRecovery.mayReuse(health)) begin(gen, "reopen health=$health")
    }

    override fun onConferenceRect(rectJson: String) = act.runOnUiThread {
        if (!takeRect(rectJson, "conf.rect")) return@runOnUiThread
        TBLog.log("conf.rect $rect")
        place()
    }

    /** Parses the page's rect into [rect]; a rejected one is logged under [tag] and changes nothing. */
    private fun takeRect(json: String, tag: String): Boolean {
        val r = ConferenceRect.parse(json)
        if (r.rect == null) {
            TBLog.log("$tag REJECTED reason=${r.reason}")
            return false
        }
        rect = r.rect
        return true
    }

    override fun onCloseConference() = act.runOnUiThread {
        tabOpen = false
        reconcile("close")
        place()
    }

    /** The page's meeting invite rings like a meeting push (same field names). */
    @Throws(JSONException::class)
    override fun onMeetingRing(json: String) {
        val o = JSONObject(json)
        val uuid = o.optString("meeting_uuid")
        if (uuid.isBlank()) {
            TBLog.log("conf.ring REJECT reason=missing_meeting_uuid")
            return
        }
        TBLog.log("conf.ring page meeting_uuid=$uuid")
        MeetingRing.onPush(
            act.applicationContext,
            uuid,
            o.optString("caller_name"),
            o.optString("caller_idx"),
            o.optString("room_name"),
            MeetingRing.normalizeMeetingPw(o.optString("meetingPw"), o.optString("meeting_pw"), o.optString("pw")),
            o.optString("call_id"),
        )
    }

    /** The page saw the invite end: stop that ring and clear the badge unless another rings. */
    override fun onMeetingRingEnd(json: String) {
        val uuid = runCatching { JSONObject(json).optString("meeting_uuid") }.getOrDefault("")
        if (uuid.isBlank()) {
            TBLog.log("conf.ring.end REJECT reason=missing_meeting_uuid")
            return
        }
        val claim = MeetingRing.claimForDecline(act.applicationContext, uuid)
        TBLog.log("conf.ring.end meeting_uuid=$uuid claimed=${claim.claimed} otherRinging=${claim.otherRinging}")
        if (!claim.otherRinging) ConferenceState.setPending(false, "page-ring-end")
    }

    // ─── MainActivity lifecycle (main thread) ────────────────────────────────

    fun onForegroundChanged(fg: Boolean) {
        foreground = fg
        reconcile("foreground=$fg")
        place()
    }

    fun release() {
        tabOpen = false
        controller.teardown("release")
        main.removeCallbacksAndMessages(null)
    }

    private fun reconcile(why: String) {
        val within = signedInAt?.let { SystemClock.elapsedRealtime() - it < SIGNED_IN_KEEP_MS } ?: false
        controller.reconcile(tabOpen, foreground, confFull, within, why)
    }

    // ─── ConferenceController.Surface ────────────────────────────────────────

    override fun createSurface(generation: Int) {
        val w = WebView(act)
        w.settings.javaScriptEnabled = true
        w.settings.domStorageEnabled = true
        w.settings.mediaPlaybackRequiresUserGesture = false
        w.webViewClient = client(generation)
        w.webChromeClient = object : WebChromeClient() {
            // The meeting needs its microphone and camera; only the meeting host gets them.
            override fun onPermissionRequest(request: PermissionRequest) {
                val asked = request.resources.filter {
                    it == PermissionRequest.RESOURCE_AUDIO_CAPTURE || it == PermissionRequest.RESOURCE_VIDEO_CAPTURE
                }
                if (asked.isNotEmpty() && controller.isCurrent(generation) && request.origin.host.equals(MeetingNav.HOST, true)) {
                    TBLog.log("conf.web permission GRANT ${asked.joinToString()}")
                    request.grant(asked.toTypedArray())
                } else {
                    request.deny()
                }
            }
        }
        val c = FrameLayout(act)
        c.addView(w, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        root.addView(c)
        container = c
        web = w
        health = ConferenceRecovery.WebViewHealth.EMPTY
        place()
        begin(generation, "create")
    }

    override fun destroySurface(generation: Int) {
        // Only teardown removes a live meeting's surface; its service goes with it.
        if (confFull) {
            confFull = false
            act.stopService(Intent(act, MeetingForegroundService::class.java))
            TBLog.log("conf.meeting GONE gen=$generation — surface torn down")
        }
        container?.let { root.removeView(it) }
        web?.destroy()
        container = null
        web = null
        card = null
        loadingCard = null
        TBLog.log("conf.surface REMOVED gen=$generation")
    }

    /** Sign-in card when [ConferenceSignIn.offersSignInButton] says so, otherwise the load. */
    private fun begin(gen: Int, why: String) {
        if (ConferenceSignIn.offersSignInButton(web != null, tabOpen, confFull, signedInAt != null)) {
            TBLog.log("conf.signin OFFERED gen=$gen why=$why")
            showCard(ConferenceUi.signInCard(act, theme()) { signIn(gen, ConferenceSignIn.Trigger.SIGN_IN_BUTTON) })
        } else {
            load(gen, why)
        }
    }

    private fun load(gen: Int, why: String) {
        val w = web ?: return
        showLoading(gen)
        TBLog.log("conf.web LOAD gen=$gen why=$why url=${MeetingNav.redactForLog(MeetingNav.ENTRY_URL)}")
        w.loadUrl(MeetingNav.ENTRY_URL)
    }

    /** Bounds from [ConferenceUi.overlayBounds]; hidden while the tab is closed and no meeting is live. */
    private fun place() {
        val c = container ?: return
        val b = ConferenceUi.overlayBounds(confFull, rect)
        if (b == null || !(tabOpen || confFull)) {
            c.visibility = View.GONE
            return
        }
        c.layoutParams = FrameLayout.LayoutParams(b.width, b.height).apply { leftMargin = b.left; topMargin = b.top }
        c.visibility = View.VISIBLE
    }

    private fun client(gen: Int) = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            if (!request.isForMainFrame) return false
            val r = MeetingNav.rewrite(request.url.toString())
            val to = r.to ?: return false
            TBLog.log("conf.web REWRITE reason=${r.reason} to=${MeetingNav.redactForLog(to)}")
            view.loadUrl(to)
            return true
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: android.graphics.Bitmap?) {
            if (!controller.isCurrent(gen)) return
            navigationStarted = true
            health = ConferenceRecovery.WebViewHealth.LOADING
            TBLog.log("conf.web started gen=$gen url=${MeetingNav.redactForLog(url)}")
            val full = MeetingNav.wantsFullMode(url)
            if (full != confFull) setLive(full, gen)
        }

        override fun onPageFinished(view: WebView, url: String?) {
            if (!controller.isCurrent(gen) || health == ConferenceRecovery.WebViewHealth.MAIN_FRAME_FAILED) return
            health = ConferenceRecovery.WebViewHealth.HEALTHY
            TBLog.log("conf.web finished gen=$gen url=${MeetingNav.redactForLog(url)}")
            if (card === loadingCard) hideCard()
        }

        /** Main-frame errors only (the request form forwards those here). */
        @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            if (!controller.isCurrent(gen)) return
            health = ConferenceRecovery.WebViewHealth.MAIN_FRAME_FAILED
            val recoverable = ConferenceRecovery.isRecoverableLoadError(errorCode, description)
            TBLog.log("conf.web ERROR gen=$gen code=$errorCode desc=$description recoverable=$recoverable url=${MeetingNav.redactForLog(failingUrl)}")
            if (recoverable) {
                showOffline(gen, R.string.conf_offline_retrying, retryButton = false)
                main.postDelayed({
                    controller.ifCurrent(gen, "load-retry") {
                        if (!signIn(gen, ConferenceSignIn.Trigger.LOAD_ERROR)) load(gen, "retry")
                    }
                }, RETRY_MS)
            } else {
                showOffline(gen, R.string.conf_offline_failed, retryButton = true)
            }
        }
    }

    /** A meeting went live (full window, foreground service) or ended (ended card, lifecycle). */
    private fun setLive(live: Boolean, gen: Int) {
        confFull = live
        TBLog.log("conf.meeting ${if (live) "LIVE" else "ENDED"} gen=$gen")
        val svc = Intent(act, MeetingForegroundService::class.java)
        if (live) {
            ContextCompat.startForegroundService(act, svc)
        } else {
            act.stopService(svc)
            showEnded()
        }
        place()
        if (!live) main.post { reconcile("meeting-ended") }
    }

    private fun showEnded() {
        lateinit var v: View
        v = ConferenceUi.meetingEndedCard(act) {
            root.removeView(v)
            TBLog.log("conf.ended DISMISSED")
        }
        root.addView(v, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    // ─── Sign-in through SsoPoll on the chat page ────────────────────────────

    /** Runs sign-in when [ConferenceSignIn.allows] the trigger; false when it does not. */
    private fun signIn(gen: Int, trigger: ConferenceSignIn.Trigger): Boolean {
        val ok = ConferenceSignIn.allows(trigger, tabOpen, confFull)
        TBLog.log("conf.signin trigger=$trigger allowed=$ok gen=$gen")
        if (!ok) return false
        showLoading(gen)
        ssoAttempt = 0
        page.evaluateJavascript(SsoPoll.KICK_JS) { r -> TBLog.log("conf.sso KICK result=$r") }
        pollSso(gen)
        return true
    }

    private fun pollSso(gen: Int) {
        main.postDelayed({
            controller.ifCurrent(gen, "sso-poll") {
                val attempt = ++ssoAttempt
                page.evaluateJavascript(SsoPoll.POLL_JS) { raw ->
                    if (!controller.isCurrent(gen)) return@evaluateJavascript
                    // The result is a JSON string "state|token-or-error".
                    val v = raw?.trim()?.trim('"') ?: ""
                    val state = v.substringBefore('|')
                    when (val step = SsoPoll.step(state, attempt, SSO_MAX)) {
                        SsoPoll.Step.WAIT -> {
                            if (SsoPoll.shouldLogWait(attempt)) TBLog.log("conf.sso WAIT attempt=$attempt")
                            pollSso(gen)
                        }
                        SsoPoll.Step.PENDING -> pollSso(gen)
                        SsoPoll.Step.OK -> {
                            signedInAt = SystemClock.elapsedRealtime()
                            TBLog.log("conf.sso OK attempt=$attempt tokenLen=${v.substringAfter('|', "").length}")
                            load(gen, "sso-ok")
                        }
                        SsoPoll.Step.FAIL, SsoPoll.Step.TIMEOUT -> {
                            TBLog.log("conf.sso $step attempt=$attempt")
                            begin(gen, "sso-$step")
                            AlertDialog.Builder(act)
                                .setTitle(R.string.conf_sso_fail_title)
                                .setMessage(R.string.conf_sso_fail_body)
                                .setPositiveButton(android.R.string.ok, null)
                                .show()
                        }
                    }
                }
            }
        }, SSO_TICK_MS)
    }

    // ─── Cards ───────────────────────────────────────────────────────────────

    private fun theme(): String =
        if (act.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) "dark" else "light"

    private fun showCard(v: View) {
        val c = container ?: return
        card?.let { c.removeView(it) }
        c.addView(v, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        card = v
        if (v !== loadingCard) loadingCard = null
    }

    private fun hideCard() {
        card?.let { container?.removeView(it) }
        card = null
        loadingCard = null
    }

    /** Loading card with its phase line refreshed from [ConferenceRecovery.loadingPhase]. */
    private fun showLoading(gen: Int) {
        if (loadingCard != null && card === loadingCard) return
        val v = ConferenceUi.loadingCard(act, theme())
        loadingCard = v
        showCard(v)
        loadingSince = SystemClock.elapsedRealtime()
        navigationStarted = false
        tickPhase(gen, v)
    }

    private fun tickPhase(gen: Int, v: View) {
        main.postDelayed({
            controller.ifCurrent(gen, "loading-phase") {
                if (loadingCard !== v) return@ifCurrent
                val phase = ConferenceRecovery.loadingPhase(SystemClock.elapsedRealtime() - loadingSince, navigationStarted)
                ConferenceUi.setLoadingPhase(v, act, phase)
                tickPhase(gen, v)
            }
        }, PHASE_TICK_MS)
    }

    private fun showOffline(gen: Int, text: Int, retryButton: Boolean) {
        val p = ConferenceUi.Palette.of(theme())
        val v = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(p.bg)
            isClickable = true
            addView(TextView(act).apply {
                setText(text); setTextColor(p.fg); ConferenceUi.sp(this, 16f); gravity = Gravity.CENTER
            })
            if (retryButton) addView(TextView(act).apply {
                setText(R.string.conf_offline_retry); setTextColor(ConferenceUi.DARK_GROUND); ConferenceUi.sp(this, 15f)
                background = ConferenceUi.rounded(ConferenceUi.GREEN, ConferenceUi.dp(act, 20).toFloat())
                setPadding(ConferenceUi.dp(act, 28), ConferenceUi.dp(act, 10), ConferenceUi.dp(act, 28), ConferenceUi.dp(act, 10))
                setOnClickListener { load(gen, "retry-button") }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = ConferenceUi.dp(act, 18) })
        }
        showCard(v)
    }
}
