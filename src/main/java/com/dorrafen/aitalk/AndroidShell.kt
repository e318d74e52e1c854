package com.dorrafen.aitalk

import android.Manifest
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.webkit.JavascriptInterface

import androidx.core.content.ContextCompat

/**
 * JS bridge object for the page.
 *
 * Each `@JavascriptInterface` method runs on a WebView binder thread,
 * not on the main thread.
 */
class AndroidShell(private val ctx: Context) {
    @JavascriptInterface fun getShellVersion(): String = BuildConfig.VERSION_NAME
    @JavascriptInterface fun getShellVersionCode(): Int = BuildConfig.VERSION_CODE

    @JavascriptInterface
    fun onLanguageChanged(code: String?) {
        // A null code is passed on unchanged; the "page" tag marks the page as the source of the
        // change.
        LocaleStash.stash(ctx, code, "page")
    }

    @JavascriptInterface fun getFcmToken(): String = ShellState.fcmToken

    @JavascriptInterface
    fun onLogout() {
        // The token is cleared before the dispatcher reset, so getFcmToken returns an empty string
        // from here on.
        ShellState.fcmToken = ""
        IncomingCallDispatcher.forceResetForLogoutOrDebug(ctx, "js-onLogout")
        TBLog.log("bridge.onLogout")
    }

    /**
     * Page-side call-start hook. Opens the audio call session and
     * posture, starts the call foreground service (only when
     * RECORD_AUDIO is granted) and takes the proximity lock.
     */
    @JavascriptInterface
    fun onCallStart(kind: String) {
        // Lowercased once so every reason tag and the "video1v1" check below see the same form,
        // e.g. "Video1v1" becomes "video1v1".
        val k = kind.lowercase()
        TBLog.log("bridge.onCallStart kind=$k")
        // The call reached setup — disarm the answer-no-callStart tripwire.
        AnswerTripwire.disarm()
        AudioRouter.pageCallActive = true
        AudioRouter.enterCallSession(ctx, "page-onCallStart:$k")
        AudioRouter.callKindThisWindow = k
        // The video opening posture is chosen only for kind "video1v1"; every other kind gets the
        // non-video posture.
        AudioRouter.applyOpeningPosture(ctx, k == "video1v1", "page-onCallStart:$k")
        AudioRouter.noteHeartbeat(ctx, "onCallStart")
        // The page has reached call start, so any pending abort timer is cancelled before the
        // service is started below.
        AudioRouter.cancelFgsAbortTimer("connect:onCallStart:$k")
        // Without RECORD_AUDIO, starting the call foreground service would
        // throw a SecurityException, so it is skipped.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            TBLog.log("call.fgs SKIPPED kind=$k — RECORD_AUDIO not granted " +
                "(would SecurityException)")
        } else {
            try {
                val svc = Intent(ctx, CallForegroundService::class.java)
                // A failed start is logged and swallowed, so the proximity lock below is still
                // taken.
                ContextCompat.startForegroundService(ctx, svc)
                TBLog.log("call.fgs START requested kind=$k fg=${ShellState.isForeground}")
            } catch (t: Throwable) {
                TBLog.log("call.fgs START FAILED kind=$k cls=${t.javaClass.simpleName} msg=${t.message}")
            }
        }
        // Runs whether or not the foreground service was started.
        ProximityLock.onCallStart(ctx, k)
    }

    /** Periodic heartbeat from the page while a call is live. */
    @JavascriptInterface
    fun onCallHeartbeat() {
        AudioRouter.noteHeartbeat(ctx, "page-heartbeat")
    }

    /**
     * Open a DownloadManager download with ACTION_VIEW.
     *
     * Returns:
     *   true  — a download was found and an ACTION_VIEW intent fired.
     *   false — no download recorded, not complete yet, or it could not
     *           be opened.
     */
    @JavascriptInterface
    fun openDownloadedFile(name: String): Boolean {
        // Prefer the id recorded under the requested name; fall back to
        // the last recorded download.
        val id = ShellState.downloadId(name) ?: ShellState.lastDownloadId()
        // Neither the named nor the last download has a recorded id.
        if (id == null) {
            // The name is always logged through CallRecorder.redact, never raw.
            TBLog.log("bridge.openDownloadedFile name=${CallRecorder.redact(name)} — no download recorded")
            return false
        }
        return try {
            val dm = ctx.getSystemService(DownloadManager::class.java)
            // Null while the download has not completed, which is reported to the page as false.
            val uri = dm.getUriForDownloadedFile(id)
            if (uri == null) {
                TBLog.log("bridge.openDownloadedFile name=${CallRecorder.redact(name)} id=$id — not complete yet")
                false
            } else {
                val mimeType = dm.getMimeTypeForDownloadedFile(id) ?: "*/*"
                // FLAG_ACTIVITY_NEW_TASK is needed because ctx need not be an Activity context.
                val intent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, mimeType)
                    // FLAG_GRANT_READ_URI_PERMISSION lets the receiving
                    // app read the content:// URI from DownloadManager.
                    addFlags(
                        android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                        android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                }
                ctx.startActivity(intent)
                TBLog.log("bridge.openDownloadedFile name=${CallRecorder.redact(name)} id=$id mime=$mimeType OPENED")
                true
            }
        } catch (_: android.content.ActivityNotFoundException) {
            // This branch precedes the Throwable branch, so a missing viewer gets its own log
            // line.
            TBLog.log("bridge.openDownloadedFile name=${CallRecorder.redact(name)} — no app handles this type")
            false
        } catch (t: Throwable) {
            TBLog.log("bridge.openDownloadedFile name=${CallRecorder.redact(name)} FAILED cls=${t.javaClass.simpleName}")
            false
        }
    }

    /**
     * Open the system Downloads view (ACTION_VIEW_DOWNLOADS).
     *
     * Returns:
     *   true  — ACTION_VIEW_DOWNLOADS intent was dispatched.
     *   false — intent could not be started.
     */
    @JavascriptInterface
    fun openDownloads(): Boolean =
        try {
            val intent = android.content.Intent(android.app.DownloadManager.ACTION_VIEW_DOWNLOADS)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
            TBLog.log("bridge.openDownloads OPENED")
            true
        } catch (t: Throwable) {
            TBLog.log("bridge.openDownloads FAILED cls=${t.javaClass.simpleName}")
            false
        }

    /**
     * Returns the pending share-entry payload as a JSON string. Does not
     * clear it; the page calls [clearSharedPayload] for that.
     */
    @JavascriptInterface
    @Throws(org.json.JSONException::class)
    fun getSharedPayload(): String {
        // If toJson throws, the JSONException reaches the page before the log line is written; the
        // payload stays pending either way.
        val json = SharedPayload.toJson(MainActivity.appOrigin())
        TBLog.log("bridge.getSharedPayload pending=${SharedPayload.isPending()}")
        return json
    }

    /** Reset the in-memory share-entry payload after the page has consumed it. */
    @JavascriptInterface
    fun clearSharedPayload() {
        SharedPayload.clear()
    }

    // Page-driven speaker toggle.
    @JavascriptInterface
    fun setSpeaker(on: Boolean) {
        AudioRouter.setSpeaker(ctx, on, "page")
    }

    /**
     * Page-side call-end hook without a call id. Runs the audio
     * teardown only; does not change CallStateMachine.
     */
    @JavascriptInterface
    fun onCallEnd() {
        // The native call id is read only for the log; CallStateMachine is left as it is.
        val nativeCallId = CallStateMachine.currentCallId()
        if (nativeCallId == null) {
            TBLog.log("bridge.onCallEnd() no-args — no native incoming call; running AudioRouter.onCallEnd (outgoing/page-owned)")
        } else {
            TBLog.log("bridge.onCallEnd() no-args — native incoming call present (id=$nativeCallId); running AudioRouter.onCallEnd only (does not mutate CallStateMachine)")
        }
        // Cleared before teardown, the reverse of onCallStart, which sets it first.
        AudioRouter.pageCallActive = false
        AudioRouter.onCallEnd(ctx, "page-legacy-onCallEnd")
    }

    /**
     * Call-end report carrying the call id. When the id matches the
     * native call that is still ringing, the native ring is stopped
     * through [IncomingCallDispatcher.endCall]; audio cleanup runs
     * either way. An unusable id falls back to [onCallEnd].
     */
    @JavascriptInterface
    fun onCallEnd(callId: String?) {
        // Trimmed, so " abc " matches a native id of "abc".
        val c = callId?.trim()
        // The strings "undefined" and "null" count as no id, since a missing JS value can arrive
        // as that text.
        if (c.isNullOrEmpty() || c == "undefined" || c == "null") {
            // Unusable id — fall back to the no-args behaviour.
            TBLog.log("bridge.onCallEnd(cid) DEGRADED raw=${callId ?: "<null>"} — page sent no usable id (call.js _shCall always passes arg); falling through to legacy no-args behaviour")
            onCallEnd()
            return
        }
        val nativeCallId = CallStateMachine.currentCallId()
        val nativeState = CallStateMachine.currentState()
        // The ring is stopped only when the id matches and the native call is still RINGING; any
        // other id or state gets audio cleanup only.
        if (nativeCallId != null && nativeCallId == c &&
            nativeState == CallStateMachine.State.RINGING) {
            // The page is closing the call that is ringing natively → stop the ring.
            TBLog.log("bridge.onCallEnd(cid) RING-STOP id=$c state=$nativeState — page reports the call ended; stopping the native ring")
            val r = IncomingCallDispatcher.endCall(ctx, c, "page-end", "page-end")
            TBLog.log("bridge.onCallEnd(cid) STOPPED id=$c dispatcherResult=$r")
        } else {
            TBLog.log("bridge.onCallEnd(cid) NO-RING id=$c current=${nativeCallId ?: "-"} state=${nativeState ?: "-"} — audio cleanup only")
        }
        // Runs on both branches, whether or not the ring was stopped.
        AudioRouter.pageCallActive = false
        AudioRouter.onCallEnd(ctx, "page-onCallEnd-cid")
    }

    /**
     * Return the API level of the running Android OS, or -1 if the
     * SDK_INT field cannot be read. Never throws.
     */
    @JavascriptInterface
    fun getSdkInt(): Int = try {
        Build.VERSION.SDK_INT
    } catch (_: Throwable) {
        -1
    }

    @JavascriptInterface
    fun getUpdateChannel(): String = try { AppUpdater.getChannel(ctx) } catch (_: Throwable) { "stable" }

    @JavascriptInterface
    fun setUpdateChannel(channel: String?): String {
        val applied = try {
            // The returned value is whatever setChannel applied, which may differ from the
            // request; any failure reports "stable".
            AppUpdater.setChannel(ctx, channel)
        } catch (_: Throwable) {
            "stable"
        }
        TBLog.log("bridge.setUpdateChannel source=js_bridge requested=${channel ?: "<null>"} applied=$applied")
        return applied
    }

    /**
     * Put [text] on the system clipboard.
     * Returns true on success, false on failure / null-or-empty input.
     *
     * Logs only the length, never the clipboard contents. The clipboard
     * is set on the main thread.
     */
    @JavascriptInterface
    fun copyToClipboard(text: String?): Boolean {
        // Null is treated like an empty string and rejected.
        val payload = text ?: ""
        if (payload.isEmpty()) {
            TBLog.log("clipboard.copy len=0 ok=false reason=empty")
            return false
        }
        // These are written by the runner and read after it runs or after the wait ends; after a
        // timeout the copy may still land, but false has already been returned.
        var ok = false
        var err: String? = null
        val runner = Runnable {
            try {
                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                if (cm == null) {
                    err = "no_clipboard_service"
                    return@Runnable
                }
                val clip = ClipData.newPlainText("AiTalk", payload)
                cm.setPrimaryClip(clip)
                ok = true
            } catch (t: Throwable) {
                err = t.javaClass.simpleName
            }
        }
        val mainLooper = android.os.Looper.getMainLooper()
        // On the main thread the runner runs inline; posting and then waiting would block the very
        // looper the post needs.
        if (android.os.Looper.myLooper() == mainLooper) {
            runner.run()
        } else {
            // Bounded wait so a wedged system service cannot stall the
            // JS thread.
            val latch = java.util.concurrent.CountDownLatch(1)
            android.os.Handler(mainLooper).post {
                try {
                    runner.run()
                } finally {
                    latch.countDown()
                }
            }
            try {
                // Two-second cap; a timeout reports false even if the copy completes later.
                if (!latch.await(2, java.util.concurrent.TimeUnit.SECONDS)) {
                    err = "timeout"
                }
            } catch (ie: InterruptedException) {
                err = "interrupted"
            }
        }
        val tail = if (err != null) " err=$err" else ""
        TBLog.log("clipboard.copy len=${payload.length} ok=$ok$tail")
        return ok
    }

    /** Return whether this app may use full-screen intents. */
    @JavascriptInterface
    fun canUseFullScreenIntent(): Boolean {
        val granted = FullScreenIntentPrompt.isPermissionGranted(ctx)
        TBLog.log("bridge.canUseFullScreenIntent source=js_bridge granted=$granted")
        return granted
    }

    /** Open the full-screen-intent settings so the user can flip the toggle. */
    @JavascriptInterface
    fun openFullScreenIntentSettings(): Boolean = FullScreenIntentPrompt.openSettings(ctx, "js_bridge")

    /**
     * Returns true iff the call notification is presentable
     * ([NotificationPresentability.check] reports OK).
     */
    @JavascriptInterface
    fun isNotificationPermissionGranted(): Boolean {
        val result = NotificationPresentability.check(ctx)
        // Any result other than OK counts as not granted.
        val granted = result == NotificationPresentability.Result.OK
        TBLog.log("bridge.isNotificationPermissionGranted result=${result} granted=$granted")
        return granted
    }

    /**
     * Open the per-app notification settings page. Returns true on
     * dispatch.
     */
    @JavascriptInterface
    fun openAppNotificationSettings(): Boolean {
        return try {
            val i = android.content.Intent(
                android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS
            ).apply {
                putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(i)
            TBLog.log("bridge.openAppNotificationSettings dispatched source=js_bridge")
            true
        } catch (e: android.content.ActivityNotFoundException) {
            TBLog.log("bridge.openAppNotificationSettings FAILED cls=ActivityNotFoundException msg=${e.message}")
            false
        } catch (e: SecurityException) {
            TBLog.log("bridge.openAppNotificationSettings FAILED cls=SecurityException msg=${e.message}")
            false
        } catch (e: RuntimeException) {
            // Reached only by other RuntimeExceptions; the two branches above are subclasses and
            // must stay first to keep their own log lines.
            TBLog.log("bridge.openAppNotificationSettings FAILED cls=${e.javaClass.simpleName} msg=${e.message}")
            false
        }
    }

    /** Returns true iff the app is exempt from battery optimisation. */
    @JavascriptInterface
    fun isIgnoringBatteryOptimizations(): Boolean {
        // A missing PowerManager reads as not exempt, and nothing is logged.
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
            ?: return false
        val granted = pm.isIgnoringBatteryOptimizations(ctx.packageName)
        TBLog.log("bridge.isIgnoringBatteryOptimizations granted=$granted")
        return granted
    }

    /**
     * Signal that the file picker is about to open: clears any
     * share-upload notice and hides the share strip.
     */
    @JavascriptInterface fun onSharePickerOpen() {
        ShareUploadNotice.clear(ctx, "picker-open")
        MainActivity.hideShareStripIfLive()
    }

    @JavascriptInterface
    fun shareFileV2(json: String?): Boolean {
        val accepted = MainActivity.shareFileIfLive(json)
        TBLog.log("bridge.shareFileV2 source=js_bridge accepted=$accepted")
        return accepted
    }

    @JavascriptInterface
    fun showShellDiagnostic(): Boolean {
        val dispatched = MainActivity.showShellDiagnosticIfLive()
        TBLog.log("bridge.showShellDiagnostic source=js_bridge dispatched=$dispatched")
        return dispatched
    }

    @JavascriptInterface
    fun checkForUpdates(): Boolean {
        val dispatched = MainActivity.checkForUpdatesIfLive()
        TBLog.log("bridge.checkForUpdates source=js_bridge dispatched=$dispatched")
        return dispatched
    }

    @JavascriptInterface
    fun openBatteryOptimizationSettings(): Boolean {
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // Already exempt means true without opening settings; without a PowerManager the request
        // screen is still tried.
        if (pm != null && pm.isIgnoringBatteryOptimizations(ctx.packageName)) {
            TBLog.log("bridge.openBatteryOptimizationSettings SKIP already_granted")
            return true
        }
        return try {
            val i = android.content.Intent(
                android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                android.net.Uri.parse("package:" + ctx.packageName))
            i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(i)
            TBLog.log("bridge.openBatteryOptimizationSettings dispatched source=js_bridge")
            true
        } catch (e: android.content.ActivityNotFoundException) {
            TBLog.log("bridge.openBatteryOptimizationSettings FAILED cls=ActivityNotFoundException msg=${e.message}")
            false
        } catch (e: SecurityException) {
            TBLog.log("bridge.openBatteryOptimizationSettings FAILED cls=SecurityException msg=${e.message}")
            false
        } catch (e: RuntimeException) {
            // Same catch order as openAppNotificationSettings: the subclasses above must stay
            // first.
            TBLog.log("bridge.openBatteryOptimizationSettings FAILED cls=${e.javaClass.simpleName} msg=${e.message}")
            false
        }
    }
}
