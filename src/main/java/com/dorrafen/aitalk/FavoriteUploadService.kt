package com.dorrafen.aitalk

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.io.InputStream

/**
 * Foreground service (dataSync) that runs the one favorite upload held in [FavoriteUploadState].
 *
 * The upload runs on its own worker thread, through [FavApi] only:
 *   - init: a quota refusal is cached with [FavoriteUploader.noteQuota] and ends "quota-full";
 *     a file over the server's maxBytes ends "too-large". The uploadId is kept in the session.
 *   - resume: the server's `received` is the first byte sent, so a paused upload goes on where
 *     the server stopped.
 *   - chunks: [FavoriteUploader.CHUNK]-sized ranges; progress goes to the page through
 *     [RecordingsBridge.pushUploadProgress]. A 400 chunk_aborted resyncs to the server's
 *     `received`, at most [FavoriteUploader.MAX_RESYNCS] times, never a blind retry.
 *   - finish: the favId is remembered with [FavoriteUploader.rememberUploaded]; result "done".
 *
 * When the network stops admitting the upload ([FavoriteUploader.resumableNow]) the result is
 * "paused" and the session is kept, so [wifiReturned] can resume it. [cancelFor] ends the running
 * or pending upload of a name with "cancelled". Every terminal result goes to the page through
 * [RecordingsBridge.pushUploadResult], and the service stops itself.
 */
class FavoriteUploadService : Service() {

    // One terminal result of the worker: the page's state code, a short detail, and the favId on "done".
    private class Outcome(val result: String, val detail: String, val favId: String? = null)

    override fun attachBaseContext(newBase: Context) {
        // Strings from getString resolve through the wrapped context.
        super.attachBaseContext(LocaleStash.wrap(newBase))
    }

    override fun onCreate() {
        super.onCreate()
        // The TRANSFER channel must exist before the foreground notification is posted.
        NotificationChannels.ensureAll(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification's cancel action comes back here as a plain start.
        if (intent?.action == ACTION_CANCEL) {
            val name = intent.getStringExtra(EXTRA_NAME).orEmpty()
            TBLog.log("fav.svc CANCEL from notification name=${CallRecorder.redact(name)}")
            cancelFor(this, name)
            return START_NOT_STICKY
        }
        val s = FavoriteUploadState.pending()
        // startForegroundService promises startForeground, so it comes before any early exit.
        val fgsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        else
            0
        val fgsOk = try {
            ServiceCompat.startForeground(this, NOTIF_ID, buildNotification(s?.name.orEmpty()), fgsType)
            true
        } catch (e: RuntimeException) {
            // ForegroundServiceStartNotAllowedException extends IllegalStateException.
            TBLog.log("fav.fgs.start_denied cls=${e.javaClass.simpleName} msg=${e.message}")
            false
        }
        if (running) {
            // A second start (wifiReturned, a repeated request) while the worker runs is a no-op.
            TBLog.log("fav.svc start IGNORED — an upload is already running")
            return START_NOT_STICKY
        }
        if (s == null) {
            // Cancelled while the start was on its way: nothing to run.
            TBLog.log("fav.svc NO SESSION — stopping")
            stop()
            return START_NOT_STICKY
        }
        if (!fgsOk) {
            finishWith(s, Outcome("error", "fgs-denied"))
            return START_NOT_STICKY
        }
        running = true
        runningName = s.name
        cancelName = null
        TBLog.log("fav.svc RUN name=${CallRecorder.redact(s.name)} bytes=${s.bytes} uploadId=${s.uploadId ?: "-"}")
        Thread({
            val o = runCatching { upload(s) }.getOrElse {
                TBLog.log("fav.upload THREW ${it.javaClass.simpleName}")
                Outcome("error", "threw ${it.javaClass.simpleName}")
            }
            finishWith(s, o)
        }, "fav-upload").start()
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // ── worker ───────────────────────────────────────────────────────────────────────

    private fun upload(s: FavoriteUploadState.Session): Outcome {
        val origin = MainActivity.appOrigin()
        if (!FavoriteUploader.resumableNow()) return Outcome("paused", "network")
        var id = s.uploadId
        if (id == null) {
            val init = FavApi.init(origin, s.name, s.bytes, mimeFor(s.name))
            if (init.quotaExceeded) {
                FavoriteUploader.noteQuota(init.used, init.limit)
                return Outcome("quota-full", "used=${init.used} limit=${init.limit}")
            }
            if (FavoriteUploader.exceedsMax(s.bytes, init.maxBytes)) {
                TBLog.log("fav.upload REFUSED bytes=${s.bytes} maxBytes=${init.maxBytes}")
                return Outcome("too-large", "maxBytes=${init.maxBytes}")
            }
            // http 0 means the request threw, which may be the network going away.
            id = init.uploadId ?: return if (init.http == 0) failed("init") else Outcome("error", "init http=${init.http}")
            s.uploadId = id
            TBLog.log("fav.upload INIT name=${CallRecorder.redact(s.name)} uploadId=$id")
        }
        // Resume point: the server's count, never a local one.
        var at = FavApi.received(origin, id) ?: return failed("received")
        val total = s.bytes
        TBLog.log("fav.upload RESUME uploadId=$id from=$at total=$total")
        val buf = ByteArray(64 * 1024)
        var resyncs = 0
        var lastPct = -1
        var ins = openAt(s.uri, at) ?: return Outcome("error", "unreadable")
        try {
            while (at < total) {
                if (cancelName == s.name) return Outcome("cancelled", "user")
                if (!FavoriteUploader.resumableNow()) return Outcome("paused", "network at=$at")
                val from = at
                val to = minOf(from + FavoriteUploader.CHUNK, total) - 1
                val r = FavApi.putChunk(origin, id, ins, buf, from, to, total) { sent ->
                    // Pushed only when the whole-upload percentage moves.
                    val pct = ((from + sent) * 100 / total).toInt()
                    if (pct != lastPct) { lastPct = pct; RecordingsBridge.pushUploadProgress(s.name, pct) }
                }
                val resyncTo = r.resyncTo
                when {
                    r.code in 200..299 -> at = to + 1
                    resyncTo != null -> {
                        resyncs++
                        if (resyncs > FavoriteUploader.MAX_RESYNCS) return Outcome("error", "resyncs=$resyncs")
                        TBLog.log("fav.upload RESYNC $resyncs/${FavoriteUploader.MAX_RESYNCS} from=$from to=$resyncTo")
                        // The stream is past the aborted range: reopen it at the server's count.
                        ins.close()
                        at = resyncTo
                        ins = openAt(s.uri, at) ?: return Outcome("error", "unreadable")
                    }
                    r.code == -1 -> return failed("put at=$from")
                    else -> return Outcome("error", "put http=${r.code}")
                }
            }
        } finally {
            runCatching { ins.close() }
        }
        if (cancelName == s.name) return Outcome("cancelled", "user")
        val fin = FavApi.finish(origin, id)
        if (fin.quotaExceeded) {
            FavoriteUploader.noteQuota(fin.used, fin.limit)
            return Outcome("quota-full", "used=${fin.used} limit=${fin.limit}")
        }
        val favId = fin.favId
            ?: return if (fin.http == 0) failed("finish") else Outcome("error", "finish http=${fin.http}")
        FavoriteUploader.rememberUploaded(this, s.name, favId)
        return Outcome("done", "bytes=$total", favId)
    }

    // A request that failed outright is a pause when the network no longer admits the upload.
    private fun failed(where: String): Outcome =
        if (!FavoriteUploader.resumableNow()) Outcome("paused", "network $where") else Outcome("error", where)

    // Opens the recording and skips to `at`; a short skip leaves the chunk short, which its PUT reports.
    private fun openAt(uri: String, at: Long): InputStream? = try {
        contentResolver.openInputStream(Uri.parse(uri))?.also { ins ->
            var left = at
            while (left > 0) {
                val n = ins.skip(left)
                if (n <= 0) break
                left -= n
            }
        }
    } catch (e: Throwable) {
        TBLog.log("fav.upload OPEN FAILED cls=${e.javaClass.simpleName}")
        null
    }

    // Same rule as RecordingsBridge.serve: .mp4 is video/mp4, anything else video/webm.
    private fun mimeFor(name: String): String = if (name.endsWith(".mp4")) "video/mp4" else "video/webm"

    /** Publishes one terminal result: session kept only for "paused", worker released, page told, service stopped. */
    private fun finishWith(s: FavoriteUploadState.Session, o: Outcome) {
        if (!FavoriteUploader.retainsSession(o.result)) FavoriteUploadState.clear()
        // Cleared before the page hears the result, so a new request from it is not refused as busy.
        running = false
        runningName = null
        cancelName = null
        TBLog.log("fav.upload ${o.result.uppercase()} name=${CallRecorder.redact(s.name)} detail=${o.detail}")
        RecordingsBridge.pushUploadResult(s.name, o.result, o.detail, o.favId)
        stop()
    }

    private fun stop() {
        try { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE) } catch (_: RuntimeException) { /* tolerate */ }
        stopSelf()
    }

    private fun buildNotification(name: String): Notification {
        val cancel = PendingIntent.getService(
            this, 0,
            Intent(this, FavoriteUploadService::class.java).setAction(ACTION_CANCEL).putExtra(EXTRA_NAME, name),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, NotificationChannels.TRANSFER)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(getString(R.string.fav_upload_title))
            .setContentText(name)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(0, getString(R.string.fav_upload_cancel), cancel)
            .build()
    }

    companion object {
        private const val NOTIF_ID = 2301
        private const val ACTION_CANCEL = "com.dorrafen.aitalk.ACTION_FAV_UPLOAD_CANCEL"
        private const val EXTRA_NAME = "name"

        /** True while the worker runs an upload. */
        @Volatile var running: Boolean = false

        // The name the worker is uploading, and the name whose cancel it must honour.
        @Volatile private var runningName: String? = null
        @Volatile private var cancelName: String? = null

        /** Opens (or reopens) the session for [name] and starts the service; false when the start failed. */
        fun start(ctx: Context, name: String, uri: Uri, bytes: Long, allowMetered: Boolean): Boolean {
            val s = FavoriteUploadState.begin(name, uri.toString(), bytes)
            s.allowMetered = allowMetered
            TBLog.log("fav.svc START name=${CallRecorder.redact(name)} bytes=$bytes allowMetered=$allowMetered")
            return launch(ctx, "request")
        }

        /** Resumes a paused session once the network admits it again. */
        fun wifiReturned(ctx: Context) {
            val s = FavoriteUploadState.pending() ?: return run {
                TBLog.log("fav.svc wifiReturned — no paused upload")
            }
            if (running) {
                TBLog.log("fav.svc wifiReturned — already running"); return
            }
            TBLog.log("fav.svc RESUME name=${CallRecorder.redact(s.name)} uploadId=${s.uploadId ?: "-"}")
            launch(ctx, "wifi-returned")
        }

        /** Cancels the running or pending upload of [name]: "cancelled", or "error" when there is none. */
        fun cancelFor(ctx: Context, name: String): String {
            if (running && runningName == name) {
                // The worker stops at its next chunk boundary and reports "cancelled" itself.
                cancelName = name
                TBLog.log("fav.cancel RUNNING name=${CallRecorder.redact(name)}")
                return "cancelled"
            }
            val s = FavoriteUploadState.pending()
            if (s != null && s.name == name) {
                FavoriteUploadState.clear()
                TBLog.log("fav.cancel PENDING name=${CallRecorder.redact(name)} uploadId=${s.uploadId ?: "-"}")
                RecordingsBridge.pushUploadResult(name, "cancelled", "user")
                return "cancelled"
            }
            TBLog.log("fav.cancel NOTHING name=${CallRecorder.redact(name)}")
            return "error"
        }

        private fun launch(ctx: Context, why: String): Boolean = try {
            ContextCompat.startForegroundService(ctx, Intent(ctx, FavoriteUploadService::class.java))
            true
        } catch (e: Throwable) {
            // Background-start limits and a missing service both land here.
            TBLog.log("fav.svc START FAILED why=$why cls=${e.javaClass.simpleName}")
            false
        }
    }
}
