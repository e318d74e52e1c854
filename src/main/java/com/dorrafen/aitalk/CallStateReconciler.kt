package com.dorrafen.aitalk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Asks the server's `/api/call_state` endpoint whether a call is still ringing, and ends the
 * local ring only when the answer for that cid is ENDED. Every other answer (another state, an
 * HTTP error, a parse failure, no match for the cid, or a network error) leaves the ring alone.
 */
object CallStateReconciler {

    private const val PATH = "/api/call_state?cid="
    private const val TIMEOUT_MS = 3000
    private const val RETRY_DELAY_MS = 2000L

    /**
     * Fire-and-forget. The network work runs on its own background thread; a resulting
     * [IncomingCallDispatcher.endCall] call is posted to the main looper.
     *
     * [retryOnError]: when true and the first poll fails with an `ERR_` result, makes exactly one
     * more attempt after [RETRY_DELAY_MS].
     */
    fun reconcile(ctx: Context, cid: String, trigger: String, retryOnError: Boolean = false) {
        // A blank cid could never match an entry, so it is logged as SKIPPED and no thread or
        // request is started.
        if (cid.isBlank()) { TBLog.log("ring.reconcile trigger=$trigger cid=(blank) result=SKIPPED ms=0"); return }
        // Only the application context is kept by the thread and the posted callback, so a
        // passed-in Activity is not held for the timeouts and retry delay.
        val app = ctx.applicationContext

        Thread({
            var result = query(cid, trigger, attempt = 1)
            // Only an actual error (network/timeout) is retried; a clean answer is used as is.
            if (retryOnError && result.startsWith("ERR_")) {
                // An interrupt only cuts the wait short; the second attempt still runs.
                try { Thread.sleep(RETRY_DELAY_MS) } catch (_: InterruptedException) {}
                result = query(cid, trigger, attempt = 2)
            }
            // Anything but exactly "ENDED" ends here without touching the ring, including HTTP_,
            // NOT_OK, NO_MATCH, PARSE_FAIL and ERR_ results.
            if (result != "ENDED") return@Thread
            // endCall always runs on the main looper, never on this background thread.
            Handler(Looper.getMainLooper()).post {
                val r = IncomingCallDispatcher.endCall(app, cid, "reconcile:$trigger", "reconcile")
                TBLog.log("ring.reconcile STOPPED cid=$cid trigger=$trigger dispatcherResult=$r")
            }
        }, "reconcile-$trigger").start()
    }

    /**
     * One blocking `/api/call_state` round-trip. Returns a short, log-friendly result code; only
     * "ENDED" authorizes a dismissal.
     */
    private fun query(cid: String, trigger: String, attempt: Int): String {
        val t0 = SystemClock.elapsedRealtime()
        var result = "ERR_UNKNOWN"
        var reason: String? = null
        var src: String? = null
        var conn: HttpURLConnection? = null
        try {
            val origin = MainActivity.appOrigin()
            // The cid is URL-encoded so characters such as '&' or spaces cannot break the query
            // string.
            val url = "$origin$PATH" + URLEncoder.encode(cid, "UTF-8")
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                requestMethod = "GET"
                setRequestProperty("Cache-Control", "no-cache")
                // The WebView's cookies for the origin are sent so the request carries the page's
                // session; an empty cookie string is not sent.
                CookieManager.getInstance().getCookie(origin)?.let {
                    if (it.isNotEmpty()) setRequestProperty("Cookie", it)
                }
            }
            val code = conn.responseCode
            // Any status other than 200 yields HTTP_<code> and the body is never read.
            if (code != 200) { result = "HTTP_$code" } else {
                val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                try {
                    val root = JSONObject(body)
                    val states = root.optJSONArray("states")
                    var state = ""
                    if (states != null) {
                        for (i in 0 until states.length()) {
                            // Non-object entries are skipped, and the first entry whose cid
                            // matches wins.
                            val o = states.optJSONObject(i) ?: continue
                            if (o.optString("cid") == cid) {
                                // Uppercased so a lowercase "ended" also counts as ENDED.
                                state = o.optString("state", "").uppercase()
                                // A JSON null reason logs as "null", while a missing one logs as
                                // an empty string.
                                reason = if (o.isNull("reason")) "null" else o.optString("reason")
                                src = o.optString("src", "")
                                break
                            }
                        }
                    }
                    // ok is checked after the scan, so a false or missing ok gives NOT_OK even
                    // when a matching ENDED entry was found.
                    val ok = root.optBoolean("ok", false)
                    result = when {
                        !ok -> "NOT_OK"
                        state.isBlank() -> "NO_MATCH"
                        else -> state
                    }
                } catch (_: Throwable) { result = "PARSE_FAIL" }
            }
        } catch (e: Throwable) {
            // Failures before a response, such as timeouts or DNS errors, become
            // ERR_<ExceptionClass>; only these are retried.
            result = "ERR_${e.javaClass.simpleName}"
        } finally {
            // A failing disconnect is swallowed so it cannot replace the result already computed.
            try { conn?.disconnect() } catch (_: Throwable) {}
        }

        val ms = SystemClock.elapsedRealtime() - t0
        TBLog.log("ring.reconcile trigger=$trigger cid=$cid attempt=$attempt result=$result reason=${reason ?: "-"} src=${src ?: "-"} ms=$ms")
        return result
    }
}
