package com.dorrafen.aitalk

import android.content.Context
import android.os.SystemClock
import android.webkit.CookieManager
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Uploads the TBLog file to the app origin's diagnostics endpoint.
 *
 * Incremental by byte watermark in SharedPreferences (`diag_upload`,
 * `offset`): only bytes appended since the last successful upload are sent.
 * At most one upload runs at a time, and unforced calls are throttled.
 */
object DiagUploader {

    private const val PREFS = "diag_upload"
    private const val KEY_OFFSET = "offset"

    /** Max bytes of NEW log shipped per call (bounds one request). */
    private const val MAX_RAW = 192 * 1024

    /** Max encoded body size; a larger body is skipped client-side. */
    private const val MAX_ENCODED = 400 * 1024

    /** Throttle for unforced calls: ≤1 upload / 30 s. */
    private const val MIN_INTERVAL_MS = 30_000L

    private val inFlight = AtomicBoolean(false)
    @Volatile private var lastUploadMs = 0L

    /**
     * Fire-and-forget upload of the current log delta. Safe from any thread:
     * all work runs on a background thread. A non-blank `cid` is added to the
     * upload note (first 24 chars).
     */
    fun upload(ctx: Context, reason: String, cid: String? = null, force: Boolean = false) {
        val now = SystemClock.elapsedRealtime()
        if (!force && now - lastUploadMs < MIN_INTERVAL_MS) return
        if (!inFlight.compareAndSet(false, true)) return

        val app = ctx.applicationContext
        Thread({
            try {
                run(app, reason, cid)
            } catch (e: Throwable) {
                // Report the failure in the log instead of crashing the thread.
                TBLog.log("diag.upload bytes=0 status=ERR_${e::class.java.simpleName} reason=$reason")
            } finally {
                lastUploadMs = SystemClock.elapsedRealtime()
                inFlight.set(false)
            }
        }, "diag-upload").start()
    }

    private fun run(ctx: Context, reason: String, cid: String?) {
        TBLog.flushBlocking()
        val log = File(File(ctx.filesDir, ""), "tb-current.log")
        if (!log.isFile || log.length() == 0L) {
            TBLog.log("diag.upload bytes=0 status=SKIP_no_log reason=$reason")
            return
        }
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var offset = prefs.getLong(KEY_OFFSET, 0L)
        val len = log.length()
        if (offset > len) {
            // Rotated: the file we watermarked no longer exists; the watermark
            // is stale. Reset and ship the whole current file.
            TBLog.log("diag.upload watermark RESET offset=$offset len=$len (rotation)")
            offset = 0
        }
        if (offset == len) {
            TBLog.log("diag.upload bytes=0 status=SKIP_nothing_new reason=$reason")
            return
        }
        var start = offset
        var dropped = 0L
        if (len - offset > MAX_RAW) {
            dropped = (len - offset) - MAX_RAW
            start = len - MAX_RAW
        }
        val raw = try {
            RandomAccessFile(log, "").use { f ->
                f.seek(start)
                val buf = ByteArray((len - start).toInt())
                f.readFully(buf)
                String(buf, Charsets.UTF_8)
            }
        } catch (e: Throwable) {
            TBLog.log("diag.upload bytes=0 status=ERR_read_${e::class.java.simpleName} reason=$reason")
            return
        }

        // One event per non-blank line.
        var lines = raw.split('\n').filter { it.isNotBlank() }
        if (lines.isEmpty()) {
            TBLog.log("diag.upload bytes=0 status=SKIP_no_lines reason=$reason")
            return
        }
        val note = ("android vc" + BuildConfig.VERSION_CODE + " $reason" +
            (cid?.takeIf { it.isNotBlank() }?.let { "" + it.take(24) } ?: "")).take(80)

        var trimmed = 0L
        var body = encode(note, lines, dropped)
        while (body.length > MAX_ENCODED && lines.size > 1) {
            val k = maxOf(1, lines.size / 10)
            trimmed += lines.take(k).sumOf { it.toByteArray(Charsets.UTF_8).size + 1L }
            lines = lines.drop(k)
            body = encode(note, lines, dropped + trimmed)
        }
        if (body.length > MAX_ENCODED) {
            TBLog.log("diag.upload bytes=0 status=SKIP_too_large encoded=${body.length} reason=$reason")
            return
        }

        val origin = MainActivity.appOrigin()
        var conn: HttpURLConnection? = null
        val status = try {
            conn = (URL("$origin$PATH").openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 8000
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                CookieManager.getInstance().getCookie(origin)?.takeIf { it.isNotEmpty() }
                    ?.let { setRequestProperty("Cookie", it) }
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            if (code == 200) {
                // Server accepted: commit the watermark. On any failure above we
                // never reach here, so a failed window is never marked done and
                // is retried next time.
                prefs.edit().putLong(KEY_OFFSET, len).apply()
            }
            code.toString()
        } catch (e: Throwable) {
            "ERR_${e::class.java.simpleName}"
        } finally {
            conn?.let { try { it.disconnect() } catch (_: Throwable) {} }
        }

        TBLog.log("diag.upload bytes=${body.length} lines=${lines.size} dropped=${trimmed + dropped} status=$status reason=$reason offset=$offset->$len")
    }

    private fun encode(note: String, lines: List<String>, dropped: Long): String {
        val arr = JSONArray()
        // Truncation transparency: if any old data was dropped for the cap,
        // that fact is sent as its own event. Never a silent strip.
        if (dropped > 0) arr.put("[diag.upload] $dropped bytes dropped before this point (cap)")
        for (l in lines) arr.put(l)
        return JSONObject()
            .put("note", note)
            .put("events", arr)
            .toString()
    }

    private const val PATH = "/api/_diag"
}
