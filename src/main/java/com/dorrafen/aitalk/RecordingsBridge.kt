/*
 * Lets the top frame of a web page list, play, share, delete, favorite and cancel uploads of video
 * clips kept under Movies/AiTalk in MediaStore, and streams those clips to the page through a
 * same-origin route. install registers a web message listener and injects a document-start script
 * that wraps the channel in Promise functions keyed by a numeric request id. handle adopts the
 * latest reply channel and routes each request by op: lists to a list thread, actions to an action
 * thread, and state and caps inline. respond posts one JSON reply per id on the main thread.
 * Network state, upload progress and terminal upload results are also pushed unsolicited on the
 * latest channel, and a generation counter bumped by terminal results makes a listing that is in
 * flight re-read once.
 */
package com.dorrafen.aitalk

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Recordings shelf bridge for the page, plus the same-origin media route that serves
 * owned MediaStore clips.
 */
object RecordingsBridge {

    /**
     * Global name the listener exposes in the page; the shim calls postMessage and sets onmessage
     * on this same name, so the two must match.
     */
    const val JS_NAME = "__aitalkRecordingsBridge"
    /**
     * Route prefix that serve strips; the URL-encoded display name of the clip follows it.
     */
    const val SERVE_PATH = "/__rec/"
    /**
     * Used inside LIKE '%…%' by list and find, so any relative_path containing this text matches,
     * including subfolders below it.
     */
    private const val REL_PATH = "Movies/AiTalk"

    /**
     * Reads caps() on every access; the shim text interpolates this once, when the object
     * initialises, so the page sees whatever caps() returned at that moment.
     */
    private val CAPS_METERED: Boolean
        get() = caps().optBoolean("meteredConsent", false)
    private val CAPS_CANCEL: Boolean
        get() = caps().optBoolean("cancel", false)

    // Injected at document start; defines the page-side API over the message channel.
    private val SHIM = """
        (function () {
          // addDocumentStartJavaScript injects into EVERY frame on the origin, and the
          // listener answers only the main frame -- so a same-origin iframe got the shim and
          // its Promises could never resolve. Define nothing below the top frame.
          if (window.top !== window) return;
          if (window.aitalkRecordings) return;
          var P = {}, n = 0, netState = 'unknown';
          function send(msg) {
            return new Promise(function (resolve) {
              var rid = ++n;
              P[rid] = resolve;
              msg.rid = rid;
              try { ${JS_NAME}.postMessage(JSON.stringify(msg)); }
              catch (e) { delete P[rid]; resolve('error'); }
            });
          }
          ${JS_NAME}.onmessage = function (ev) {
            var m; try { m = JSON.parse(ev.data); } catch (e) { return; }
            if (m.evt === 'net') {
              // #518 contract: settings.html:479 registers onShellNetState, and :473 PULLS
              // aitalkNetState() SYNCHRONOUSLY -- `String(window.aitalkNetState() || 'unknown')`.
              // A Promise there stringifies to "[object Promise]" and collapses to 'unknown', so
              // the pull is served from this cached value, kept fresh by the pushes.
              netState = m.state;
              if (typeof window.onShellNetState === 'function') window.onShellNetState(m.state);
              return;
            }
            if (m.evt === 'upload') {
              if (typeof window.onShellRecUpload === 'function') window.onShellRecUpload(m);
              return;
            }
            var r = P[m.rid];
            if (r) { delete P[m.rid]; r(m.result); }
          };
          window.aitalkRecordings = function () { return send({ op: 'list' }); };
          // Synchronous by contract. Values: 'wifi' | 'metered' | 'none' (settings.html:473).
          window.aitalkNetState = function () { return netState; };

          // #559: the page gates its ENTIRE recording control on this —
          //   function _recCapable() { return typeof window.__aitalkRecCapable === 'function'
          //                                   && window.__aitalkRecCapable(); }
          //   var show = _recAllowedNow() && _recCapable()
          //   if (!_recAllowedNow() || !_recCapable()) return
          // call.js says so in its own words: "_recCapable() is desktop-only, and the Android
          // path is wrapper-CC's."
          //
          // Undefined means false, so removing the native overlay (#538) without supplying this
          // left Android with NO recording control at all: the pill never rendered and the tap
          // handler returned immediately — 29 seconds of call with zero [callrec] lines.
          //
          // The sink's EXISTENCE is the answer, asked at call time, never a parse-time flag:
          // without a sink there is nowhere for chunks to go, so recording is genuinely not
          // capable, and with one it is.
          window.__aitalkRecCapable = function () { return !!window.__aitalkRecSink; };

          // SEED AT DOCUMENT START, so the synchronous pull is already true the first time the
          // panel opens. Without this the cache is 'unknown' until the page happens to call the
          // bridge for something else -- settings.html reads aitalkNetState() at panel-open
          // (:473) and may well read it first, which renders "Network state unavailable" on a
          // perfectly good Wi-Fi. The push on first contact fixes the channel; this fixes the
          // ORDER, and they are not the same bug.
          send({ op: 'state' }).then(function (m) {
            if (m && m.state) {
              netState = m.state;
              if (typeof window.onShellNetState === 'function') window.onShellNetState(m.state);
            }
          });
          window.aitalkRecordingAction = function (name, action, opts) {
            var m = { op: 'action', name: String(name), action: String(action) };
            // #700 §1: the 2-arg form is unchanged. Only an explicit {allowMetered:true} opts
            // object sets the flag, so a page that passes nothing behaves exactly as before.
            if (opts && opts.allowMetered === true) m.allowMetered = true;
            return send(m);
          };
          // #700 §3: declared from the shell, synchronously, so the page can tell "this shell
          // honours the flag" from "this shell will ignore it". A shell without this function
          // reads as false on the page side -- which is correct for every build before vc175.
          window.aitalkRecordingCaps = function () {
            return { meteredConsent: ${CAPS_METERED}, cancel: ${CAPS_CANCEL} };
          };
        })();
    """

    /**
     * Most recent net push, kept even when no channel exists, so the "state" op can answer without
     * a fresh read; null until the first net push.
     */
    @Volatile private var lastNet: org.json.JSONObject? = null
    /**
     * Only upload pushes marked terminal land here; progress pushes never overwrite it, so "state"
     * reports the last finished upload.
     */
    @Volatile private var lastUploadTerminal: org.json.JSONObject? = null
    // The channel of the latest page message; pushes go back on it.
    @Volatile private var proxy: JavaScriptReplyProxy? = null
    /**
     * One thread, so actions run one at a time in arrival order; daemon threads do not hold the
     * process open.
     */
    private val io = Executors.newSingleThreadExecutor { Thread(it, "rec-bridge").apply { isDaemon = true } }
    // List reads get their own thread so they don't queue behind actions.
    private val listIo = Executors.newSingleThreadExecutor { Thread(it, "rec-list").apply { isDaemon = true } }
    /**
     * Generation counter: each terminal result and each noteStoreChanged bumps it, and a listing
     * compares it before and after reading.
     */
    private val termGen = AtomicInteger(0)
    /**
     * Main-thread handler; every postMessage to the page is routed through it by onUi.
     */
    private val ui = Handler(Looper.getMainLooper())

    private fun onUi(block: () -> Unit) {
        // Runs inline when already on the main thread, so replies keep their order there; from
        // worker threads the block is posted instead.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else ui.post(block)
    }

    private fun push(obj: org.json.JSONObject) {
        // Net pushes are cached before the channel check, so a push dropped for lack of a channel
        // can still be served later by "state".
        if (obj.optString("evt") == "net") lastNet = obj
        if (obj.optString("evt") == "upload" && obj.optString("why") == "terminal") lastUploadTerminal = obj
        // Before the first page message there is no channel; the push is logged and dropped, not
        // queued.
        val p = proxy ?: return run {
            TBLog.log("bridge.Recordings PUSH DROPPED (no live page channel) state=${obj.optString("state")}")
        }
        // Failures are logged and the message is not retried.
        onUi { try { p.postMessage(obj.toString()) } catch (e: Throwable) {
            TBLog.log("bridge.Recordings PUSH FAILED cls=${e.javaClass.simpleName}") } }
    }

    // Maps the uploader's network state onto the page contract: 'wifi'|'metered'|'none'.
    private fun netContractValue(): String = when (FavoriteUploader.netState()) {
        FavoriteUploader.Net.READY -> "wifi"
        FavoriteUploader.Net.METERED_WIFI -> "metered"
        FavoriteUploader.Net.NO_WIFI -> "none"
    }

    /**
     * Builds a fresh object on each call, so the caller may add fields without touching later
     * answers.
     */
    fun caps(): org.json.JSONObject =
        org.json.JSONObject().put("meteredConsent", true).put("cancel", true)

    /** Pushes the current network state to the page; also replayed on first page contact. */
    @JvmOverloads
    fun pushUploadState(why: String = "change") {
        // why is "change" by default and "channel-open" when handle replays it on first contact.
        push(org.json.JSONObject()
            .put("evt", "net").put("state", netContractValue())
            .put("why", why)
            .put("atMs", System.currentTimeMillis()))
    }

    @Throws(JSONException::class)
    fun pushUploadProgress(name: String, pct: Int) {
        // Progress is neither cached as terminal nor counted in the generation, so it never forces
        // a list re-read.
        push(org.json.JSONObject()
            .put("evt", "upload").put("state", "uploading").put("name", name)
            .put("pct", pct).put("why", "progress").put("atMs", System.currentTimeMillis()))
    }

    /** True when a terminal bumped the generation while a list snapshot was being read. */
    internal fun listIsStale(genBefore: Int, genAfter: Int) = genBefore != genAfter

    /** Bumps the generation so a list read in flight is re-read. */
    fun noteStoreChanged() {
        // For store changes that do not come through pushUploadResult; any listing then in flight
        // re-reads once.
        termGen.incrementAndGet()
    }

    /**
     * Actions share the single io thread.
     */
    private fun onActionIo(block: () -> Unit) { io.execute(block) }

    /**
     * Listings share the separate listIo thread.
     */
    private fun onListIo(block: () -> Unit) { listIo.execute(block) }

    /** Pushes the terminal upload result for one recording to the page. */
    fun pushUploadResult(name: String, result: String, detail: String, favId: String? = null) {
        // Bumped before the push, so a listing that started earlier sees the change even if the
        // page reacts to the push at once.
        termGen.incrementAndGet()
        // favId is JSON null when absent; stringKey is whatever the uploader maps the result to.
        push(org.json.JSONObject()
            .put("evt", "upload").put("state", result).put("name", name)
            .put("stringKey", FavoriteUploader.pageStateFor(result))
            .put("favId", favId ?: org.json.JSONObject.NULL)
            .put("detail", detail)
            .put("why", "terminal")
            .put("atMs", System.currentTimeMillis()))
    }

    /**
     * Returns false when the listener feature is missing or registration throws; the shim is only
     * injected where document-start scripts are supported, and true is returned either way once
     * the listener is in place.
     */
    fun install(webView: WebView, ctx: Context, origins: Set<String>): Boolean {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            TBLog.log("bridge.Recordings NOT INSTALLED — WEB_MESSAGE_LISTENER unsupported")
            return false
        }
        return try {
            // Only pages on the given origins get the JS_NAME object and can reach handle.
            WebViewCompat.addWebMessageListener(
                webView, JS_NAME, origins) { _, message, sourceOrigin, isMainFrame, replyProxy ->
                if (!isMainFrame) {
                    TBLog.log("bridge.Recordings REJECT non-main-frame origin=$sourceOrigin")
                    return@addWebMessageListener
                }
                handle(ctx, message, replyProxy)
            }
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                WebViewCompat.addDocumentStartJavaScript(webView, SHIM, origins)
            }
            TBLog.log("bridge.Recordings installed origins=$origins")
            true
        } catch (e: Throwable) {
            TBLog.log("bridge.Recordings FAILED cls=${e.javaClass.simpleName}")
            false
        }
    }

    // ── bridge leg ─────────────────────────────────────────────────────────────────────────

    private fun handle(ctx: Context, message: WebMessageCompat, reply: JavaScriptReplyProxy) {
        // Adopt the channel the page is speaking on before doing anything else with it:
        // a push can only ever go back where the last request came from.
        val firstContact = proxy == null
        // Replaced on every message, so pushes follow whichever page spoke last, for example after
        // a reload.
        proxy = reply
        // proxy is never reset to null, so this replay happens once per process.
        if (firstContact) {
            TBLog.log("bridge.Recordings page channel OPEN — replaying upload state")
            pushUploadState("channel-open")
        }
        // A message without string data is ignored with no reply.
        val data = try { message.data } catch (e: Throwable) { null } ?: return
        val req = try { org.json.JSONObject(data) } catch (e: Throwable) {
            TBLog.log("bridge.Recordings DROPPED — unparseable request"); return
        }
        // A missing rid reads as -1 and is dropped; the shim's counter starts at 1, so its ids are
        // always positive.
        val rid = req.optInt("rid", -1)
        if (rid < 0) { TBLog.log("bridge.Recordings DROPPED — no rid"); return }
        // Each request is answered at most once.
        val answered = AtomicBoolean(false)
        when (req.optString("op")) {
            "list" -> { onListIo {
                // Captured before the read, so a terminal that lands during the query shows up as
                // a changed generation.
                val genBefore = termGen.get()
                var result = list(ctx)
                // The snapshot straddled a terminal (see listIsStale). Re-read once.
                val moved = listIsStale(genBefore, termGen.get())
                // Re-reads only once; a further terminal during the second read is not checked
                // for.
                if (moved) { TBLog.log("bridge.Recordings list STALE — a terminal landed mid-snapshot, re-reading once"); result = list(ctx) }
                TBLog.log("bridge.Recordings list n=${result.length()}")
                respond(answered, rid, reply, result)
            }}
            "state" -> {
                // The last net push (or a fresh read), plus the last terminal upload result.
                val state = org.json.JSONObject((lastNet
                    ?: org.json.JSONObject().put("evt", "net").put("state", netContractValue())).toString())
                respond(answered, rid, reply,
                    state.put("lastUpload", lastUploadTerminal ?: org.json.JSONObject.NULL))
            }
            "caps" -> respond(answered, rid, reply, caps())
            "action" -> {
                // Request fields are read here on the calling thread; only the action itself runs
                // on io.
                val name = req.optString("name", "")
                val action = req.optString("action", "")
                val allowMetered = req.optBoolean("allowMetered", false)
                onActionIo {
                    val result = action(ctx, name, action, allowMetered)
                    TBLog.log("bridge.Recordings action=$action name=${CallRecorder.redact(name)} allowMetered=$allowMetered -> $result")
                    respond(answered, rid, reply, result)
                }
            }
            else -> {
                TBLog.log("bridge.Recordings DROPPED — unknown op")
                // Unknown ops still get "error" so the page's Promise resolves.
                respond(answered, rid, reply, "error")
            }
        }
    }

    /** The one answer site: posts on the main thread, at most once per request. */
    private fun respond(answered: AtomicBoolean, rid: Int,
                        reply: JavaScriptReplyProxy, result: Any?) {
        // Only the first call for a given AtomicBoolean wins; later calls for the same request are
        // logged and dropped.
        if (!answered.compareAndSet(false, true)) {
            TBLog.log("bridge.Recordings DOUBLE-ANSWER suppressed rid=$rid"); return
        }
        onUi {
            try {
                // result may be a JSONArray, JSONObject or String; it is wrapped with rid so the
                // shim can find the waiting resolver.
                reply.postMessage(org.json.JSONObject().put("rid", rid).put("result", result).toString())
            } catch (e: Throwable) {
                TBLog.log("bridge.Recordings REPLY FAILED rid=$rid cls=${e.javaClass.simpleName}")
            }
        }
    }

    // ── owned-store operations ──────────────────────────────────────────────────────

    /** Owned Movies/AiTalk listing: [{name,bytes,mtime,favId}]. */
    fun list(ctx: Context): org.json.JSONArray {
        val arr = org.json.JSONArray()
        // relative_path and is_pending are used only from Android Q on; older versions get an
        // empty list.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return arr
        val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val proj = arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_MODIFIED)
        // is_pending=0 leaves out rows still being written.
        val selection = "relative_path LIKE ? AND is_pending=0"
        try {
            // date_modified is in seconds and the page compares ms — convert once here.
            ctx.contentResolver.query(collection, proj, selection, arrayOf("%$REL_PATH%"),
                "${MediaStore.Video.Media.DATE_MODIFIED} DESC")?.use { c ->
                while (c.moveToNext()) {
                    // is_pending=0 excludes partials; the 4KB floor drops placeholder/empty rows.
                    if (c.getLong(2) < MIN_REAL_BYTES) {
                        TBLog.log("bridge.Recordings SKIP ${CallRecorder.redact(c.getString(1))} bytes=${c.getLong(2)} — no media")
                        continue
                    }
                    // mtime is seconds times 1000, so 1000 s becomes 1000000 ms; favId comes from
                    // the uploader, or JSON null.
                    arr.put(org.json.JSONObject()
                        .put("name", c.getString(1)).put("bytes", c.getLong(2))
                        .put("mtime", c.getLong(3) * 1000L)
                        .put("favId", FavoriteUploader.verifiedFavId(ctx, c.getString(1)) ?: org.json.JSONObject.NULL))
                }
            }
        } catch (e: Throwable) {
            // An exception mid-cursor still returns the rows added before it.
            TBLog.log("bridge.Recordings list FAILED cls=${e.javaClass.simpleName}") }
        return arr
    }

    // Guarded name→Uri resolve: owned folder, exact displayName.
    private fun find(ctx: Context, name: String): Uri? {
        // Blank names never reach the query.
        if (name.isBlank()) return null
        val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        // Exact display name within the owned folder; if several rows match, the first one
        // returned is used.
        val selection = "_display_name=? AND relative_path LIKE ?"
        return try {
            ctx.contentResolver.query(collection, arrayOf(MediaStore.Video.Media._ID),
                selection, arrayOf(name, "%$REL_PATH%"), null)?.use { c ->
                if (c.moveToFirst())
                    // Builds a content Uri of the form collection/id for the matched row.
                    ContentUris.withAppendedId(collection, c.getLong(0))
                else null
            }
        } catch (e: Throwable) {
            TBLog.log("bridge.Recordings find FAILED cls=${e.javaClass.simpleName}")
            null
        }
    }

    /** Owned recordings only: "cancel-upload"|"play"|"share"|"delete"|"favorite" → result. */
    @JvmOverloads
    fun action(ctx: Context, name: String, action: String, allowMetered: Boolean = false): String {
        // Handled before the lookup, so cancelling works even when the clip is no longer in the
        // store.
        if (action == "cancel-upload") return FavoriteUploadService.cancelFor(ctx, name)
        // Every other action needs the clip to resolve in the owned folder; an unknown name gives
        // "error".
        val uri = find(ctx, name) ?: run {
            TBLog.log("bridge.Recordings NOT FOUND name=${CallRecorder.redact(name)}")
            return "error"
        }
        return when (action) {
            "play" -> dispatch(ctx, RecordingPlayerActivity.intentFor(uri, name))
            "delete" -> {
                val rows = try { ctx.contentResolver.delete(uri, null, null) }
                    catch (e: Throwable) {
                        TBLog.log("bridge.Recordings delete FAILED cls=${e.javaClass.simpleName}"); 0 }
                // "ok" only when exactly one row was deleted; a thrown delete counts as 0 rows.
                if (rows == 1) "ok" else "error"
            }
            "share" -> dispatch(ctx, Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                // The share target reads the clip through the content Uri, which the flag below
                // grants.
                type = "video/mp4"; putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }, null))
            "favorite" -> FavoriteUploader.request(ctx, name, uri, allowMetered)
            else -> "error"
        }
    }

    /**
     * NEW_TASK lets startActivity work from a non-Activity context; "dispatched" means the intent
     * was started, not that anything played or was shared.
     */
    private fun dispatch(ctx: Context, intent: Intent): String = try {
        ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); "dispatched"
    } catch (e: Throwable) {
        TBLog.log("bridge.Recordings dispatch FAILED cls=${e.javaClass.simpleName}"); "error"
    }

    // ── SERVE ──────────────────────────────────────────────────────────────────────────

    /** <video> media route: the whole clip with 200, or from a range's start to the end with 206. */
    fun serve(ctx: Context, path: String, rangeHeader: String?): WebResourceResponse? {
        // Example: "/__rec/call%201.mp4?t=3" becomes "call 1.mp4?t=3" after decoding, then "call
        // 1.mp4" after cutting at '?'.
        val name = Uri.decode(path.removePrefix(SERVE_PATH)).substringBefore('?')
        val uri = find(ctx, name) ?: run {
            TBLog.log("rec.serve MISS name=${CallRecorder.redact(name)}")
            return WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, null)
        }
        // Size comes from the file descriptor; an unknown, zero or unopenable size leads to the
        // 404 below.
        var total = -1L
        try { ctx.contentResolver.openFileDescriptor(uri, "r")?.use { total = it.statSize } } catch (_: Throwable) {}
        if (total <= 0) {
            TBLog.log("rec.serve UNREADABLE name=${CallRecorder.redact(name)}")
            return WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, null)
        }
        // Anything not ending in .mp4 is labelled webm.
        val mime = if (name.endsWith(".mp4")) "video/mp4" else "video/webm"
        // A seek sends "bytes=N-". Any range is served from N to the end; a start past the end as no range.
        val from = rangeHeader?.let { Regex("bytes=(\\d+)-\\d*").matchEntire(it.trim()) }
            ?.groupValues?.get(1)?.toLongOrNull()?.takeIf { it < total }
        // Example with total 10000: "bytes=4000-" gives from 4000, served as 4000-9999/10000 with
        // length 6000; "bytes=0-499" is served to the end as well; "bytes=12000-" is past the end,
        // so from is null and the full clip goes out with 200.
        return try {
            val ins = ctx.contentResolver.openInputStream(uri)
            TBLog.log("rec.serve ${if (from == null) 200 else 206} name=${CallRecorder.redact(name)} total=$total range=${rangeHeader ?: "-"}")
            if (from != null) {
                // The stream is advanced to the range start before it is handed to WebView.
                ins?.skip(from)
                return WebResourceResponse(mime, null, 206, "Partial Content", mapOf("Accept-Ranges" to "bytes",
                    "Content-Range" to "bytes $from-${total - 1}/$total", "Content-Length" to (total - from).toString()), ins)
            }
            // With no usable range the whole stream is returned; Accept-Ranges tells the player it
            // may seek.
            WebResourceResponse(mime, null, 200, "OK",
                mapOf("Accept-Ranges" to "bytes", "Content-Length" to total.toString()), ins)
        } catch (e: Throwable) {
            // A failure to open the stream returns null rather than an error response.
            TBLog.log("rec.serve FAILED cls=${e.javaClass.simpleName}"); null
        }
    }

    /**
     * Listing skips rows below this size.
     */
    private const val MIN_REAL_BYTES = 4096L // <4KB = placeholder/empty, never a recording
}
