package com.dorrafen.aitalk

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

/**
 * The shell: one WebView on [appOrigin] with the native bridges, plus the
 * intents, call and network hooks that feed it. Page calls go through
 * [evalOnPage]; the `…IfLive` members act only while an instance is live.
 */
class MainActivity : Activity() {

    companion object {
        /**
         * The origin setting: the system property `aitalk.origin` (e.g. `https://127.0.0.1:8443`)
         * replaces host and port. Read on every call, so everything that asks follows it.
         */
        private fun originSetting(): URI? =
            System.getProperty("aitalk.origin")?.let { runCatching { URI(it) }.getOrNull() }

        val HOST: String get() = originSetting()?.host ?: "aitalk.example"
        val PORT: Int get() = originSetting()?.port?.takeIf { it > 0 } ?: 443
        const val ALT_PORT = 8443

        fun appOrigin(): String = "https://$HOST:$PORT"

        private fun appOrigins(): Set<String> = setOf(appOrigin(), "https://$HOST:$ALT_PORT")

        private fun isAppOrigin(url: String): Boolean = ShareOut.isSameOrigin(url, HOST, PORT, ALT_PORT)

        /** Set in onCreate, cleared in onDestroy (identity-checked). */
        @Volatile private var live: MainActivity? = null

        fun liveMainActivity(): MainActivity? = live

        /** `window.fn(args…)` when the page defines it; strings are JSON-quoted. */
        internal fun pageScript(fn: String, vararg args: Any?): String {
            val a = args.joinToString(",") { v -> if (v is String) JSONObject.quote(v) else v.toString() }
            return "(function(){if(typeof window.$fn==='function')window.$fn($a);})()"
        }

        private fun callPage(why: String, fn: String, vararg args: Any?): Boolean {
            val a = live ?: run {
                TBLog.log("page.call SKIPPED fn=$fn why=$why — no live activity")
                return false
            }
            return a.evalOnPage(pageScript(fn, *args), "$fn:$why")
        }

        fun notifyFcmTokenReadyIfPageLoaded(): Boolean {
            val a = live
            if (a == null || !a.pageLoaded) {
                TBLog.log("page.fcmToken DEFERRED — page not loaded; it reads getFcmToken on load")
                return false
            }
            return a.evalOnPage(pageScript("onShellFcmToken"), "onShellFcmToken")
        }

        fun hideShareStripIfLive(): Boolean {
            val a = live ?: return false
            a.runOnUiThread { a.hideShareStrip("picker-open") }
            return true
        }

        fun shareFileIfLive(json: String?): Boolean = live?.shareFile(json) ?: run {
            TBLog.log("share.out SKIPPED — no live activity")
            false
        }

        fun showShellDiagnosticIfLive(): Boolean {
            val a = live ?: return false
            a.runOnUiThread { a.showShellDiagnostic() }
            return true
        }

        fun checkForUpdatesIfLive(): Boolean {
            val a = live ?: return false
            AppUpdater.check(a.applicationContext)
            return true
        }

        fun tryPostDecline(callId: String): Boolean = callPage("decline", "aitalkDecline", callId)

        fun notifyCallEndedIfLive(callId: String, source: String): Boolean =
            callPage("call-ended", "onShellCallEnded", callId, source)

        fun setConferenceBadge(v: Boolean, why: String): Boolean =
            callPage(why, "onShellConferencePending", v)

        fun meetingAcceptIfLive(uuid: String, pw: String?): Boolean =
            callPage("meeting-accept", "aitalkMeetingAccept", uuid, pw)

        fun meetingEndedIfLive(uuid: String): Boolean = callPage("meeting-ended", "onShellMeetingEnded", uuid)

        fun meetingDeclineIfLive(uuid: String): Boolean = callPage("meeting-decline", "aitalkDecline", uuid)
    }

    private lateinit var root: FrameLayout
    private var web: WebView? = null
    private var shareStrip: TextView? = null
    private var conference: ConferenceSurface? = null
    @Volatile private var pageLoaded = false
    @Volatile private var destroyed = false
    private var ownerMethod = "unavailable"
    /** An accept or a tapped conversation that waits for the page to finish loading. */
    private var pendingAccept: String? = null
    private var pendingConversation: Pair<String, Boolean>? = null
    @Volatile private var shareCancelled = false
    private val netEdge = NetValidatedEdge()
    private var netCallback: ConnectivityManager.NetworkCallback? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleStash.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        TBLog.markActivityCreate()
        setTheme(R.style.Theme_AiTalk)
        super.onCreate(savedInstanceState)
        TBLog.initPersistence(filesDir)
        TBLog.logActivityEpoch()
        live = this
        AudioRouter.enterAppMode(this)
        AudioRouter.setListener(object : AudioRouter.StateListener {
            override fun onSessionEnter() = runOnUiThread { volumeControlStream = AudioManager.STREAM_VOICE_CALL }
            override fun onSessionExit() = runOnUiThread { volumeControlStream = AudioManager.USE_DEFAULT_STREAM_TYPE }
        })
        ActiveCallOverlayController.onCallStateChangedForRecorder = { source ->
            if (!ActiveCallRegistry.isActive()) CallRecorder.finalizeRecording(applicationContext, "call-inactive:$source")
        }

        root = FrameLayout(this)
        val w = buildWebView()
        web = w
        root.addView(w, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(root)
        conference = ConferenceSurface(this, root, w)
        w.addJavascriptInterface(ConferenceBridge(conference!!), "ConferenceBridge")

        CallRecorder.sweepOrphans(applicationContext)
        FavoriteUploader.startWatching(applicationContext)
        watchNetwork()
        askPermissions()
        BatteryOptimizationPrompt.maybePrompt(this)

        handleIntent(intent, "onCreate")
        TBLog.log("act.load url=${appOrigin()}/ owner=$ownerMethod")
        w.loadUrl(appOrigin() + "/")
    }

    private fun buildWebView(): WebView {
        val w = WebView(this)
        w.settings.javaScriptEnabled = true
        w.settings.domStorageEnabled = true
        w.settings.mediaPlaybackRequiresUserGesture = false
        CookieManager.getInstance().setAcceptCookie(true)
        w.addJavascriptInterface(AndroidShell(applicationContext), "AndroidShell")
        w.addJavascriptInterface(DeviceKeyBridge(), "DeviceKeyBridge")
        // Before the first load, so the declaration arms for the first document.
        ownerMethod = NativeOwner.install(w, HOST, PORT, ALT_PORT)
        TBLog.log("act.features mcu=${McuReceive.install(w, this, appOrigin())} " +
            "recordings=${RecordingsBridge.install(w, applicationContext, appOrigins())} " +
            "recSink=${CallRecorder.installSink(w, applicationContext, appOrigins())}")
        w.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: android.graphics.Bitmap?) {
                pageLoaded = false
                TBLog.log("page.started url=${CallRecorder.safeUrl(url)}")
                if (ownerMethod != "document-start") NativeOwner.injectFallback(view)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                pageLoaded = true
                TBLog.log("page.finished url=${CallRecorder.safeUrl(url)}")
                NativeOwner.verify(view, "onPageFinished")
                pendingAccept?.let { pendingAccept = null; deliverAccept(it, "after-reload") }
                pendingConversation?.let { pendingConversation = null; openConversation(it.first, it.second) }
                if (ConferenceState.isPending) evalOnPage(pageScript("onShellConferencePending", true), "onShellConferencePending:page-loaded")
            }

            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val url = request.url.toString()
                if (!isAppOrigin(url)) return null
                val path = request.url.path ?: return null
                return when {
                    path.startsWith(RecordingsBridge.SERVE_PATH) ->
                        RecordingsBridge.serve(applicationContext, path, request.requestHeaders["Range"])
                    path.startsWith(SharedPayload.SHARE_PATH) -> SharedPayload.itemForPath(path)?.let {
                        TBLog.log("share.in serve url=${CallRecorder.safeUrl(url)}")
                        WebResourceResponse(it.mime, null, contentResolver.openInputStream(it.uri))
                    }
                    else -> null
                }
            }
        }
        w.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                val asked = request.resources.filter {
                    it == PermissionRequest.RESOURCE_AUDIO_CAPTURE || it == PermissionRequest.RESOURCE_VIDEO_CAPTURE
                }
                if (asked.isNotEmpty() && isAppOrigin(request.origin.toString())) {
                    TBLog.log("page.permission GRANT ${asked.joinToString()}")
                    request.grant(asked.toTypedArray())
                } else {
                    request.deny()
                }
            }

            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                val msg = m.message() ?: return false
                if (msg.contains("[diag]")) {
                    TBLog.log("page.console $msg")
                    AcceptDelivery.beaconFor(msg)?.let { AcceptDelivery.beacon(it, null) }
                    if (msg.contains("getUserMedia")) AcceptDelivery.ack("diag:getUserMedia")
                }
                return false
            }
        }
        w.setDownloadListener { url, _, contentDisposition, mimeType, _ -> download(url, contentDisposition, mimeType) }
        return w
    }

    /** Runs [js] on the live page (main thread); false when no page is live. */
    internal fun evalOnPage(js: String, why: String, onResult: ((String?) -> Unit)? = null): Boolean {
        val w = web
        if (w == null || destroyed) {
            TBLog.log("page.call SKIPPED why=$why — no page")
            return false
        }
        val run = Runnable { w.evaluateJavascript(js) { r -> onResult?.invoke(r) } }
        if (Looper.myLooper() == Looper.getMainLooper()) run.run() else runOnUiThread(run)
        TBLog.log("page.call why=$why")
        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent, "onNewIntent")
    }

    private fun handleIntent(i: Intent?, where: String) {
        if (i == null) return
        when (i.action) {
            Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE -> {
                val pending = SharedPayload.capture(contentResolver, i)
                TBLog.log("act.intent share where=$where pending=$pending")
            }
            IncomingCallDispatcher.ACTION_ACCEPT -> {
                val callId = CallIntentUris.validate(i, "accept") ?: run {
                    TBLog.log("act.intent accept REJECTED where=$where — uri does not validate")
                    return
                }
                if (!IncomingCallDispatcher.acceptCall(applicationContext, callId, "activity:$where")) return
                if (pageLoaded) deliverAccept(callId, where) else pendingAccept = callId
            }
        }
        i.getStringExtra(MessagePush.EXTRA_CONV_ID)?.let { conv ->
            val sos = i.getBooleanExtra(MessagePush.EXTRA_IS_SOS, false)
            if (pageLoaded) openConversation(conv, sos) else pendingConversation = conv to sos
        }
        if (i.getBooleanExtra(ActiveCallOverlayController.EXTRA_RETURN_TO_ACTIVE_CALL, false)) {
            TBLog.log("act.intent return-to-active-call where=$where active=${ActiveCallRegistry.describe()}")
        }
    }

    private fun openConversation(convId: String, isSos: Boolean) {
        evalOnPage(pageScript("onShellOpenConversation", convId, isSos), "open-conversation")
    }

    /** Delivers an accepted 1:1 call to the page; the script reports whether the page took it. */
    private fun deliverAccept(callId: String, via: String) {
        val js = "(function(){try{if(typeof window.aitalkAccept!=='function')return '${AcceptDelivery.R_NO_HANDLER}';" +
            "window.aitalkAccept(${JSONObject.quote(callId)});return '${AcceptDelivery.R_OK}';}" +
            "catch(e){return '${AcceptDelivery.R_THREW}';}})()"
        AnswerTripwire.arm(callId)
        evalOnPage(js, "accept:$via") { raw ->
            val r = raw?.trim('"')
            TBLog.log("[accept] delivered id=$callId via=$via result=$r")
            if (r == AcceptDelivery.R_OK) {
                AcceptDelivery.armAck(callId)
                CallStateMachine.markWebOwned(callId)
            } else {
                escalateAccept(callId)
            }
        }
    }

    /** One reload of the call-capable page, then the accept is delivered again after it loads. */
    private fun escalateAccept(callId: String) {
        if (AcceptDelivery.isStashLive(callId)) {
            TBLog.log("[accept] ESCALATE-SKIPPED id=$callId — page holds the accept")
            return
        }
        if (!AcceptDelivery.markEscalated(callId)) return
        val w = web ?: return
        pendingAccept = callId
        val current = w.url
        val target = if (AcceptDelivery.isCallCapablePage(current, ::isAppOrigin)) current!! else appOrigin() + "/"
        TBLog.log("[accept] ESCALATE id=$callId reload=${CallRecorder.safeUrl(target)}")
        w.loadUrl(target)
    }

    private fun download(url: String, contentDisposition: String?, mimeType: String?) {
        val name = DownloadNaming.fileNameFor(url, contentDisposition, URLUtil.guessFileName(url, contentDisposition, mimeType))
        val dm = getSystemService(DownloadManager::class.java)
        val known = ShellState.downloadId(name)
        val inFlight = known != null && dm.query(DownloadManager.Query().setFilterById(known))?.use { c ->
            c.moveToFirst() && c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) in
                setOf(DownloadManager.STATUS_PENDING, DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_PAUSED)
        } == true
        val onDisk = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name).exists()
        val verdict = DownloadDedupe.verdict(inFlight, onDisk)
        TBLog.log("download.request name=${CallRecorder.redact(name)} url=${CallRecorder.safeUrl(url)} verdict=$verdict")
        if (verdict != DownloadDedupe.Verdict.START) return
        try {
            val req = DownloadManager.Request(Uri.parse(url))
                .setMimeType(mimeType)
                .setTitle(name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            CookieManager.getInstance().getCookie(url)?.let { req.addRequestHeader("Cookie", it) }
            val id = dm.enqueue(req)
            ShellState.rememberDownload(name, id)
            TBLog.log("download.enqueued name=${CallRecorder.redact(name)} id=$id")
        } catch (t: Throwable) {
            TBLog.log("download.enqueue FAILED cls=${t.javaClass.simpleName}")
        }
    }

    /**
     * Share-out: fetches a same-origin file into the cache with a progress strip, then opens the
     * chooser. The outcome goes back to the page as `aitalk-share-result`.
     */
    private fun shareFile(json: String?): Boolean {
        val req = ShareOut.parse(json) ?: run {
            TBLog.log("share.out REFUSED reason=${ShareOut.R_BAD_JSON}")
            return false
        }
        if (!isAppOrigin(req.url)) {
            TBLog.log("share.out REFUSED id=${req.id} reason=${ShareOut.R_NOT_SAME_ORIGIN}")
            shareResult(req.id, "failed", ShareOut.R_NOT_SAME_ORIGIN)
            return false
        }
        shareCancelled = false
        runOnUiThread { showShareStrip(getString(R.string.share_prep_preparing)) }
        Thread({ fetchAndShare(req) }, "share-out").start()
        return true
    }

    private fun fetchAndShare(req: ShareOut.Req) {
        val file = File(File(cacheDir, "share").apply { mkdirs() }, ShareOut.cacheName(req.name, req.id))
        try {
            val c = URL(req.url).openConnection() as HttpURLConnection
            CookieManager.getInstance().getCookie(req.url)?.let { c.setRequestProperty("Cookie", it) }
            try {
                if (c.responseCode !in 200..299) throw java.io.IOException("http ${c.responseCode}")
                val total = c.contentLengthLong
                var done = 0L
                var lastPct = -1
                c.inputStream.use { input ->
                    file.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            if (shareCancelled) throw ShareCancelled()
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            val pct = if (total > 0) (done * 100 / total).toInt() else -1
                            if (pct != lastPct) {
                                lastPct = pct
                                val text = if (pct >= 95) getString(R.string.share_prep_almost)
                                    else if (pct >= 0) getString(R.string.share_prep_pct, pct)
                                    else getString(R.string.share_prep_preparing)
                                runOnUiThread { shareStrip?.text = text }
                            }
                        }
                    }
                }
            } finally {
                c.disconnect()
            }
            TBLog.log("share.out fetched id=${req.id} bytes=${file.length()}")
            runOnUiThread { hideShareStrip("fetched"); openChooser(req, file) }
        } catch (e: ShareCancelled) {
            file.delete()
            TBLog.log("share.out CANCELLED id=${req.id}")
            shareResult(req.id, "cancelled", null)
        } catch (t: Throwable) {
            file.delete()
            TBLog.log("share.out FAILED id=${req.id} cls=${t.javaClass.simpleName}")
            runOnUiThread { hideShareStrip("failed") }
            shareResult(req.id, "failed", ShareOut.R_DOWNLOAD_FAILED)
        }
    }

    private fun openChooser(req: ShareOut.Req, file: File) {
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).setType(req.mime).putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (send.resolveActivity(packageManager) == null) {
            shareResult(req.id, "failed", ShareOut.R_NO_ACTIVITY)
            return
        }
        try {
            startActivity(Intent.createChooser(send, req.name.ifEmpty { null }))
            shareResult(req.id, "shared", null)
        } catch (e: ActivityNotFoundException) {
            shareResult(req.id, "failed", ShareOut.R_NO_CHOOSER)
        }
    }

    private fun shareResult(id: String, status: String, reason: String?) {
        TBLog.log("share.out result id=$id status=$status reason=$reason")
        evalOnPage(ShareOut.resultJs(id, status, reason), "share-result")
    }

    private fun showShareStrip(text: String) {
        val strip = shareStrip ?: TextView(this).apply {
            setBackgroundColor(Color.parseColor("#E6111827"))
            setTextColor(Color.WHITE)
            val pad = ConferenceUi.dp(this@MainActivity, 12)
            setPadding(pad, pad, pad, pad)
            root.addView(this, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
            shareStrip = this
        }
        strip.text = getString(R.string.share_prep_title) + " — " + text
        strip.visibility = android.view.View.VISIBLE
    }

    /** Hides the strip; a fetch still running is cancelled. */
    private fun hideShareStrip(why: String) {
        if (why == "picker-open") shareCancelled = true
        shareStrip?.visibility = android.view.View.GONE
        TBLog.log("share.strip HIDDEN why=$why")
    }

    /** The in-memory log, with copy and share. */
    private fun showShellDiagnostic() {
        val text = TBLog.snapshot()
        val body = TextView(this).apply {
            this.text = text
            setTextIsSelectable(true)
            val pad = ConferenceUi.dp(this@MainActivity, 12)
            setPadding(pad, pad, pad, pad)
        }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME)
            .setView(ScrollView(this).apply { addView(body) })
            .setPositiveButton(android.R.string.copy) { _, _ ->
                val cm = getSystemService(ClipboardManager::class.java)
                cm.setPrimaryClip(ClipData.newPlainText("AiTalk log", text))
                TBLog.log("diag.shell COPIED len=${text.length}")
            }
            .setNeutralButton(R.string.shell_diag_share) { _, _ -> shareLog() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        TBLog.log("diag.shell SHOWN lines=${TBLog.count()}")
    }

    private fun shareLog() {
        val f = TBLog.exportBundle(cacheDir, "shell") ?: run {
            TBLog.log("diag.shell share SKIPPED — nothing persisted")
            return
        }
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", f)
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(Intent.createChooser(send, null))
            TBLog.log("diag.shell SHARED bytes=${f.length()}")
        } catch (e: ActivityNotFoundException) {
            TBLog.log("diag.shell share FAILED — no chooser")
        }
    }

    /** Asks once per active call for the bubble permission; true when the dialog was shown. */
    fun showOverlayPermissionDialog(): Boolean {
        if (destroyed || isFinishing) return false
        runOnUiThread {
            AlertDialog.Builder(this)
                .setTitle(R.string.bubble_perm_title)
                .setMessage(R.string.bubble_perm_body)
                .setPositiveButton(R.string.bubble_perm_ok) { _, _ ->
                    ActiveCallOverlayController.openOverlayPermissionSettings(this)
                }
                .setNegativeButton(R.string.bubble_perm_cancel, null)
                .show()
        }
        TBLog.log("bubble.perm dialog SHOWN")
        return true
    }

    private fun askPermissions() {
        val wanted = mutableListOf(Manifest.permission.RECORD_AUDIO)
        if (Build.VERSION.SDK_INT >= 33) wanted += Manifest.permission.POST_NOTIFICATIONS
        val missing = wanted.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) {
            TBLog.log("act.permissions REQUEST ${missing.joinToString()}")
            requestPermissions(missing.toTypedArray(), 1)
        }
    }

    /** Validated-network edges feed [ShellState.networkOfflinePending]. */
    private fun watchNetwork() {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(n: Network, caps: NetworkCapabilities) {
                val o = netEdge.observe(n.toString(), caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                if (o.shouldLog) TBLog.log("net.validated net=$n was=${o.was} now=${o.now} edge=${o.edge}")
                if (o.edge) ShellState.networkOfflinePending = !o.now
            }

            override fun onLost(n: Network) {
                netEdge.forget(n.toString())
                ShellState.networkOfflinePending = true
                TBLog.log("net.lost net=$n")
            }
        }
        try {
            cm.registerDefaultNetworkCallback(cb)
            netCallback = cb
        } catch (t: Throwable) {
            TBLog.log("net.watch FAILED cls=${t.javaClass.simpleName}")
        }
    }

    override fun onStart() {
        super.onStart()
        ShellState.isForeground = true
        conference?.onForegroundChanged(true)
    }

    override fun onResume() {
        super.onResume()
        ShellState.isResumed = true
    }

    override fun onPause() {
        ShellState.isResumed = false
        super.onPause()
    }

    override fun onStop() {
        ShellState.isForeground = false
        CookieJar.flush("onStop")
        RingLease.onBackgrounded(applicationContext)
        conference?.onForegroundChanged(false)
        TBLog.flush()
        super.onStop()
    }

    override fun onDestroy() {
        destroyed = true
        if (live === this) live = null
        AudioRouter.setListener(null)
        ActiveCallOverlayController.onCallStateChangedForRecorder = null
        netCallback?.let { cb -> runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(cb) } }
        conference?.release()
        AudioRouter.exitAppMode(this)
        web?.destroy()
        web = null
        super.onDestroy()
    }
}
