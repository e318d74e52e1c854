package com.dorrafen.aitalk

import android.webkit.CookieManager
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * The Android half of the page's receive switch.
 *
 * The state lives on the server. This file reads and writes it through
 * [ENDPOINT]; it invents no state of its own, and a call that errors reports a
 * failure reason, never "off".
 *
 * The bridge is a web message listener limited to the page origin, and it refuses
 * anything that did not come from the top-level frame.
 */
object McuReceive {

    /** The JS object name the page talks to. */
    const val JS_OBJECT = "__aitalkMcu"

    /** The endpoint, relative to the app origin. */
    private const val ENDPOINT = "/api/mcu/receive"

    /**
     * A single thread runs requests one at a time in submission order, so a get queued after a set
     * reads the server after that set finished. The daemon flag keeps this thread from holding the
     * process alive.
     */
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "mcu-receive").apply { isDaemon = true }
    }

    /**
     * Document-start script defining `window.aitalkReceiveState` and `window.aitalkSetReceive`.
     * Messages are `{id, op, mode}` out and `{id, ok, mode?, reason?}` back.
     */
    const val SHIM = """
        (function () {
          if (window.__aitalkMcuReady) return;
          window.__aitalkMcuReady = true;

          // #471: the functions are defined UNCONDITIONALLY, and __aitalkMcu is resolved LAZILY
          // inside each call.
          //
          // The first cut read window.__aitalkMcu here and returned early if it was absent. Both
          // addWebMessageListener's injected object and this document-start script land "before any
          // page script", but AndroidX does not document their order RELATIVE TO EACH OTHER -- so on
          // an unlucky ordering the functions would never have been defined at all, and the page's
          // parse-time marker check would see nothing. A capability probe that can lose a race is
          // not a capability probe.
          //
          // _pswShellPresent is the parse-time marker the page gates its MCU row on. It is set here,
          // before parse, with no dependency on anything else being installed yet.
          window._pswShellPresent = true;

          var pend = {}, seq = 0;
          function mcu() { return window.__aitalkMcu; }
          function wire() {
            var m = mcu();
            if (!m || m.__aitalkWired) return m;
            m.__aitalkWired = true;
            m.onmessage = function (ev) {
              var x; try { x = JSON.parse(ev.data); } catch (e) { return; }
              var p = pend[x.id]; if (!p) return; delete pend[x.id];
              if (x.ok) p.res(x.mode); else p.rej(new Error(x.reason || 'mcu_receive_failed'));
            };
            return m;
          }
          function call(op, mode) {
            return new Promise(function (res, rej) {
              var id = ++seq;
              pend[id] = { res: res, rej: rej };
              // A promise that never settles is the SAME user-visible failure as one that resolves
              // undefined: the page reverts only on an explicit rejection, so the switch would sit
              // showing a state the server never stored. Native can fail to reply for reasons the
              // page cannot see (a reply proxy that throws, the WebView going away mid-request), so
              // the settle guarantee has to live HERE, where it cannot be skipped.
              var t = setTimeout(function () {
                if (!pend[id]) return;
                delete pend[id];
                rej(new Error('mcu_receive_timeout'));
              }, 15000);
              var done = function (f) { return function (v) { clearTimeout(t); f(v); }; };
              pend[id] = { res: done(res), rej: done(rej) };
              var m = wire();
              if (!m || typeof m.postMessage !== 'function') {
                clearTimeout(t); delete pend[id];
                rej(new Error('mcu_receive_unavailable'));
                return;
              }
              try { m.postMessage(JSON.stringify({ id: id, op: op, mode: mode })); }
              catch (e) { clearTimeout(t); delete pend[id]; rej(e); }
            });
          }
          window.aitalkReceiveState = function () { return call('get'); };
          window.aitalkSetReceive   = function (mode) { return call('set', String(mode)); };
        })();
    """

    /**
     * Register the listener and the document-start script for [pageOrigin].
     * Returns "web-message-listener", "unavailable" or "failed".
     */
    fun install(web: WebView, host: MainActivity, pageOrigin: String): String {
        // The listener and the document-start script are both limited to exactly this one origin.
        val origins = setOf(pageOrigin)
        // Both features are checked before anything is registered. Either one missing returns
        // "unavailable" without touching the WebView.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            TBLog.log("receive.shim install=UNAVAILABLE reason=no_WEB_MESSAGE_LISTENER — the switch will read OFF")
            return "unavailable"
        }
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            TBLog.log("receive.shim install=UNAVAILABLE reason=no_DOCUMENT_START_SCRIPT — the switch will read OFF")
            return "unavailable"
        }
        return try {
            WebViewCompat.addWebMessageListener(
                web,
                JS_OBJECT,
                origins,
            ) { _, message, sourceOrigin, isMainFrame, reply ->
                // A sub-frame request is REFUSED, not ignored — a request that vanishes is
                // indistinguishable from one that is still running, and the page would spin.
                if (!isMainFrame) {
                    TBLog.log("receive.msg REFUSED — subframe origin=$sourceOrigin")
                    // An id is still required so the page's promise settles instead of hanging.
                    val id = runCatching { JSONObject(message.data ?: "").optInt("id", -1) }.getOrDefault(-1)
                    replyJson(reply, id, ok = false, mode = null, reason = "subframe")
                } else {
                    onMessage(host, message.data ?: "", reply)
                }
            }
            WebViewCompat.addDocumentStartJavaScript(web, SHIM, origins)
            TBLog.log("receive.shim install=web-message-listener obj=$JS_OBJECT origins=$origins")
            "web-message-listener"
        } catch (t: Throwable) {
            TBLog.log("receive.shim install=FAILED cls=${t::class.java.simpleName} — the switch will read OFF")
            "failed"
        }
    }

    private fun onMessage(host: MainActivity, raw: String, reply: JavaScriptReplyProxy) {
        // No reply is sent without an id to echo. The page's promise then settles through the
        // shim's timeout.
        val req = try { JSONObject(raw) } catch (_: Throwable) {
            TBLog.log("receive.msg BAD-JSON — ignored")
            return
        }
        val id = req.optInt("id", -1)
        val op = req.optString("op")
        // A blank or absent mode becomes null, so a set without a mode is refused by the check
        // below.
        val requested = req.optString("mode").takeIf { it.isNotBlank() }

        // Refuse LOCALLY. A mode the page made up must never be sent to the server.
        if (op == "set" && requested != "on" && requested != "off") {
            TBLog.log("receive.set mode=$requested result=refused_locally — not 'on' or 'off'")
            replyJson(reply, id, ok = false, mode = null, reason = "bad_mode")
            return
        }
        if (op != "get" && op != "set") {
            TBLog.log("receive.msg UNKNOWN op=$op — ignored")
            replyJson(reply, id, ok = false, mode = null, reason = "bad_op")
            return
        }

        // Network I/O runs on the io thread, off the thread that delivered the message.
        io.execute {
            // A get passes a null mode, so request() sends no body.
            val result = request(if (op == "get") "GET" else "POST", if (op == "set") requested else null)
            // Log the RESULT, never the cookie. Success and failure are different lines.
            if (op == "get") TBLog.log("receive.get mode=${if (result.first) result.second else "FAILED:${result.second}"}")
            else TBLog.log("receive.set mode=$requested result=${if (result.first) result.second else "FAILED:${result.second}"}")

            // Replying runs on the main thread, never on the IO thread.
            host.runOnUiThread {
                // On success, second holds the mode. On failure, it holds the reason string the
                // page sees as the Error message.
                if (result.first) replyJson(reply, id, ok = true, mode = result.second, reason = null)
                else replyJson(reply, id, ok = false, mode = null, reason = result.second)
            }
        }
    }

    private fun replyJson(reply: JavaScriptReplyProxy, id: Int, ok: Boolean, mode: String?, reason: String?) {
        // The id is always echoed, because the shim's onmessage looks up the pending call by x.id.
        val o = JSONObject().put("id", id).put("ok", ok)
        if (mode != null) o.put("mode", mode)
        if (reason != null) o.put("reason", reason)
        // A failed post is only logged. The page's promise then settles through the shim timeout.
        try { reply.postMessage(o.toString()) } catch (t: Throwable) {
            TBLog.log("receive.reply FAILED id=$id cls=${t::class.java.simpleName}")
        }
    }

    /** GET (mode=null) or POST {"mode":...}. The mode on success; a REASON on failure. */
    private fun request(method: String, mode: String?): Pair<Boolean, String> {
        var c: HttpURLConnection? = null
        return try {
            c = (URL(MainActivity.appOrigin().trimEnd('/') + ENDPOINT).openConnection() as HttpURLConnection)
            c.requestMethod = method
            // Each phase (connecting, then reading) is bounded separately at 8000 ms.
            c.connectTimeout = 8000
            c.readTimeout = 8000
            // Redirects are not followed.
            c.instanceFollowRedirects = false

            // The cookie comes from the WebView's store for the same origin the request targets,
            // so the server sees the page's session. No cookie means no header.
            val cookie = CookieManager.getInstance().getCookie(MainActivity.appOrigin())
            if (cookie != null) c.setRequestProperty("Cookie", cookie)

            if (mode != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                // The mode can only be "on" or "off" at this point, so interpolating it cannot
                // break the JSON quoting.
                c.outputStream.use { it.write("""{"mode":"$mode"}""".toByteArray()) }
            }

            val code = c.responseCode
            // Any non-200 status, including a 3xx that is not followed, fails with a reason such
            // as "http_302".
            if (code != 200) return false to "http_$code"

            // This local shadows the parameter, so from here on mode is the server's echoed value.
            val mode = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
                .optString("mode")
            // The accepted set, and nothing outside it echoed as truth.
            if (mode !in MODES) return false to "bad_mode"
            // A POST must echo a concrete decision; GET may still read unset.
            if (method == "POST" && mode == "unset") return false to "unset_echo_on_post"
            true to mode
        } catch (t: Throwable) {
            // The exception class is the reason, so different causes stay distinguishable.
            false to t::class.java.simpleName
        } finally {
            // finally runs on every path, including the early returns above, so the connection is
            // always released.
            try { c?.disconnect() } catch (_: Throwable) { /* nothing to undo */ }
        }
    }

    /** The accepted set, and nothing outside it echoed as truth. */
    private val MODES = setOf("on", "off", "unset")
}
