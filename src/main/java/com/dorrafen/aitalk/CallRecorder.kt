package com.dorrafen.aitalk

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.FileInputStream
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * Call recording. The page records the call itself and posts the finished bytes
 * to the shell, which only writes them into a pending `MediaStore` row under
 * Movies/AiTalk and publishes that row when the recording closes.
 *
 * This module owns the whole Kotlin side:
 *  - `installSink`   — registers the WebMessage listener at page start
 *  - `sweepOrphans`  — reaps `is_pending=1` rows left behind
 *  - `beginFor`      — opens one `MediaStore` row, serialised behind `session`
 *  - `appendBytes`   — hands a chunk to the writer executor
 *  - `finalizeRecording` — the single funnel every close path calls
 *  - `noteMeta`      — records the page's metadata on the open session
 */
object CallRecorder {

    /**
     * How long a close without an id waits for the page's end marker before
     * finalising on a timer.
     */
    const val FINISH_GRACE_MS = 2_000L

    /** Longest peer name, in code points, that goes into a file name. */
    const val PEER_NAME_MAX = 60

    /** The WebMessageListener's JS object name — the page reaches it as window.__aitalkRecSink. */
    const val SINK_OBJECT = "__aitalkRecSink"

    /** State of the one open recording. */
    private class RecSession(
        val id: String,
        val uri: Uri,
        val startedAt: Long,
        val stamp: String,
    ) {
        val bytes = AtomicLong(0)
        val chunks = AtomicInteger(0)
        @Volatile var mimeType: String? = null
        @Volatile var micMixed: Boolean = false
        @Volatile var mode: String? = null
        @Volatile var peer: String? = null  // sanitised remote-party name, or null
        @Volatile var finishing: Boolean = false  // set once a finalize has been deferred
    }

    @Volatile private var session: RecSession? = null
    private val idSeq = AtomicInteger(0)

    // Session ids whose recording has already closed. A chunk or meta arriving for one
    // of these may not open a new recording and is dropped. Capped at the 32 most recent.
    private val finishedIds: MutableSet<String> = Collections.synchronizedSet(
        Collections.newSetFromMap(object : LinkedHashMap<String, Boolean>(16, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?): Boolean = size > 32
        })
    )

    private val grace: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor {
        Thread(it, "rec-grace").apply { isDaemon = true }
    }
    private val staleDrops = AtomicInteger(0)
    private val io: ExecutorService = Executors.newSingleThreadExecutor {
        Thread(it, "call-recorder").apply { isDaemon = true }
    }

    /** A close without an id is deferred so the page's end marker can still arrive. */
    internal fun defersFinalize(id: String?): Boolean = id == null

    /** Whether a message for [id] may open a recording when none is open. */
    internal fun mayLazyOpen(id: String?, openId: String?, finished: Boolean): Boolean =
        id != null && openId == null && !finished

    fun currentId(): String? = session?.id

    /** Whether a message carrying [messageId] belongs to the recording [openId]. */
    fun appliesTo(messageId: String?, openId: String?): Boolean =
        // A message without an id applies to whichever recording is open.
        openId != null && (messageId == null || messageId == openId)

    val isRecording: Boolean get() = session != null

    /** Recording ids reduced to their length. */
    fun redact(id: String): String {
        if (id.isEmpty()) return "len=0"
        // 32-bit FNV-1a
        var h = -2128831035
        for (b in id.toByteArray()) h = (h xor (b.toInt() and 0xff)) * 0x01000193
        return "len=${id.length}".format(h)
    }

    /**
     * Reaps `is_pending=1` rows under Movies/AiTalk: rows without data are
     * deleted, the rest are published.
     */
    fun sweepOrphans(ctx: Context) {
        if (Build.VERSION.SDK_INT < 29) return
        if (session != null) {
            TBLog.log("rec.sweep SKIPPED — a recording is open")
            return
        }
        io.execute {
            try {
                val coll = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                val proj = arrayOf("", MediaStore.Video.Media.SIZE)
                val sel = "${MediaStore.Video.Media.IS_PENDING}=1 AND ${MediaStore.Video.Media.RELATIVE_PATH} LIKE ?"
                val args = arrayOf("%${Environment.DIRECTORY_MOVIES}/AiTalk%")
                var swept = 0
                ctx.contentResolver.query(coll, proj, sel, args, null)?.use { c ->
                    while (c.moveToNext()) {
                        val uri = ContentUris.withAppendedId(coll, c.getLong(0))
                        // A recording opened after the check above is pending too, and is not an orphan.
                        if (uri == session?.uri) continue
                        if (c.getLong(1) <= 0L) ctx.contentResolver.delete(uri, null, null)
                        else ctx.contentResolver.update(uri, ContentValues().apply {
                            put(MediaStore.Video.Media.IS_PENDING, 0)
                        }, null, null)
                        swept++
                    }
                }
                TBLog.log("rec.sweep orphans=$swept")
            } catch (e: Throwable) {
                TBLog.log("rec.sweep FAILED cls=${e.javaClass.simpleName}")
            }
        }
    }

    /**
     * Registers the page→shell channel and returns how chunks travel:
     * "arraybuffer", "base64", or "none" when recording is disabled.
     */
    fun installSink(web: WebView, ctx: Context, origins: Set<String>): String {
        // Without WEB_MESSAGE_LISTENER there is no channel, so recording stays off.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            TBLog.log("rec.sink UNAVAILABLE reason=no_WEB_MESSAGE_LISTENER — recording disabled")
            return "none"
        }
        val canBuf = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER)
        return try {
            WebViewCompat.addWebMessageListener(web, SINK_OBJECT, origins) { _, message, _, isMain, _ ->
                if (!isMain) return@addWebMessageListener
                val buf = try { if (canBuf) message.getArrayBuffer() else null } catch (_: Throwable) { null }
                if (buf != null) {
                    // FAIL-CLOSED: a header we cannot read drops that chunk, never
                    // falls back to treating the front of the audio as the id.
                    val part = splitHeader(buf) ?: run {
                        TBLog.log("rec.sink DROPPED — malformed chunk header staleDrops=${staleDrops.incrementAndGet()}")
                        return@addWebMessageListener
                    }
                    appendBytes(ctx, part.first, part.second)
                    return@addWebMessageListener
                }
                val s = try { message.getData() } catch (_: Throwable) { null }
                when {
                    s == null -> TBLog.log("rec.sink DROPPED — message carried neither buffer nor text")
                    // base64 chunk: <id>:<data>
                    s.startsWith("") -> {
                        val p = s.substring(2).split(":", limit = 2)
                        if (p.size < 2) TBLog.log("rec.sink DROPPED — malformed chunk message")
                        else appendChunk(ctx, p[0], p[1])
                    }
                    // end marker: <id>:<detail>
                    s.startsWith("") -> {
                        val p = s.substring(2).split(":", limit = 2)
                        val fid = p.getOrNull(0).orEmpty()
                        val reason = p.getOrNull(1).orEmpty()
                        TBLog.log("rec.sink FINISH id=$fid $reason")
                        finalizeRecording(ctx, "page:$reason", fid)
                    }
                    // state report, logged only
                    s.startsWith("") -> {
                        val p = s.substring(2).split(":", limit = 2)
                        TBLog.log("rec.state id=${p.getOrNull(0)} ${p.getOrNull(1)}")
                    }
                    // meta json
                    s.startsWith("") -> noteMeta(ctx, s.substring(2))
                    else -> TBLog.log("rec.sink DROPPED — unknown control message")
                }
            }
            // Tells the page which transport the shell can receive.
            WebViewCompat.addDocumentStartJavaScript(
                web, "window.__aitalkRecSinkBuf = $canBuf;", origins
            )
            val kind = if (canBuf) "arraybuffer" else "base64"
            TBLog.log("rec.sink install=$kind obj=$SINK_OBJECT origins=$origins")
            kind
        } catch (e: Throwable) {
            TBLog.log("rec.sink FAILED cls=${e.javaClass.simpleName} — recording disabled")
            "none"
        }
    }

    /** A URL safe to log: whatever follows a recording or share marker is redacted. */
    fun safeUrl(url: String?): String {
        if (url == null) return "(null)"
        for (marker in listOf("/__rec/", "/__shell_share__/")) {
            val i = url.indexOf(marker)
            if (i >= 0) {
                val start = i + marker.length
                val tail = url.substring(start)
                // Decode first so an encoded and a plain id redact alike.
                val decoded = try { URLDecoder.decode(tail, "UTF-8") } catch (_: Throwable) { tail }
                return url.substring(0, start) + redact(decoded)
            }
        }
        return url
    }

    internal fun fallbackName(stamp: String): String = "AiTalk-$stamp"

    /** Strips control characters and trims [raw]; null when nothing usable is left. */
    internal fun sanitizePeer(raw: String?): String? {
        if (raw == null) return null
        val stripped = buildString {
            for (ch in raw) {
                if (!"".contains(ch) && ch >= ' ' && ch != '\u007f') append(ch)
            }
        }
        val trimmed = stripped.trim().trimStart(*charArrayOf()).trim().trimEnd(*charArrayOf())
        if (trimmed.isEmpty()) return null
        val capped = capCodePoints(trimmed).trimEnd(*charArrayOf())
        return if (capped.isEmpty()) null else capped
    }

    /** Cuts [s] to at most [max] code points without splitting a surrogate pair. */
    internal fun capCodePoints(s: String, max: Int = PEER_NAME_MAX): String {
        if (s.codePointCount(0, s.length) <= max) return s
        return s.substring(0, s.offsetByCodePoints(0, max))
    }

    internal fun finalNameFor(peer: String?, stamp: String): String =
        if (peer.isNullOrEmpty()) fallbackName(stamp) else "$peer-$stamp"

    /** Opens a pending `MediaStore` row for [id]; false when one is already open or the insert fails. */
    @Synchronized
    fun beginFor(ctx: Context, id: String): Boolean {
        if (session != null) return false
        // Pending rows and relative paths need API 29.
        if (Build.VERSION.SDK_INT < 29) {
            TBLog.log("rec.begin UNSUPPORTED sdk=${Build.VERSION.SDK_INT}")
            return false
        }
        val ts = System.currentTimeMillis()
        val stamp = SimpleDateFormat("", Locale.US).format(Date(ts))
        val name = fallbackName(stamp)
        return try {
            val cv = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/AiTalk")
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
            val uri = ctx.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv)
                ?: run { TBLog.log("rec.begin FAILED — insert returned null"); return false }
            session = RecSession(id, uri, ts, stamp)
            TBLog.log("rec.begin file=${redact(name)}$id uri=${uri.lastPathSegment} src=page")
            true
        } catch (e: Throwable) {
            TBLog.log("rec.begin FAILED cls=${e.javaClass.simpleName}")
            false
        }
    }

    /** A base64 text chunk, decoded and written like a binary one. */
    private fun appendChunk(ctx: Context, id: String, b64: String) {
        val bytes = try { Base64.decode(b64, Base64.DEFAULT) } catch (_: Throwable) {
            TBLog.log("rec.chunk DROPPED id=$id — undecodable base64"); return
        }
        appendBytes(ctx, id, bytes)
    }

    /**
     * Splits `[1 byte idLen][ascii id][audio]` — fail-closed.
     *
     * `idLen == 0` is rejected: the header exists to name the chunk. An `idLen`
     * longer than the buffer is rejected the same way.
     */
    private fun splitHeader(buf: ByteArray): Pair<String, ByteArray>? {
        if (buf.isEmpty()) return null
        val idLen = buf[0].toInt() and 0xFF
        if (idLen != 0 && buf.size >= idLen + 1) {
            val id = String(buf, 1, idLen, Charsets.US_ASCII)
            return id to buf.copyOfRange(idLen + 1, buf.size)
        }
        return null
    }

    /**
     * Writes [audio] to the recording [id] belongs to, opening one if allowed;
     * a chunk that belongs to no open recording is dropped. Holds the lock of [finalizeRecording],
     * so a write is queued before a close that runs on the grace thread.
     */
    @Synchronized
    private fun appendBytes(ctx: Context, id: String, audio: ByteArray) {
        var s = session
        if (s == null && mayLazyOpen(id, null, id in finishedIds) && beginFor(ctx, id)) s = session
        if (!appliesTo(id, s?.id)) {
            val dr = staleDrops.incrementAndGet()
            TBLog.log("rec.chunk DROPPED id=$id open=${s?.id} finished=${id in finishedIds} bytes=${audio.size} staleDrops=$dr — arrived after the recording closed")
            return
        }
        val sess = checkNotNull(s)
        io.execute {
            try {
                ctx.contentResolver.openOutputStream(sess.uri, "")?.use { it.write(audio) }
                val total = sess.bytes.addAndGet(audio.size.toLong())
                val n = sess.chunks.incrementAndGet()
                if (n % 5 == 0) TBLog.log("rec.chunk id=${sess.id}$n totalBytes=$total")
            } catch (e: Throwable) {
                TBLog.log("rec.chunk FAILED id=${sess.id}${sess.chunks.get()}${e.javaClass.simpleName}")
            }
        }
    }

    /**
     * `mdat` payload bytes present in [buf].
     *
     * Walks the top-level box sizes rather than scanning for the bytes `mdat`.
     */
    fun mdatBytesIn(buf: ByteArray): Long {
        var off = 0L
        var payload = 0L
        // The cap bounds the walk on a corrupt size field.
        var cap = 0
        while (off + 8 <= buf.size && cap++ < 4096) {
            val i = off.toInt()
            val size = buf[i].toLong().and(0xFF).shl(24) or
                buf[i + 1].toLong().and(0xFF).shl(16) or
                buf[i + 2].toLong().and(0xFF).shl(8) or
                buf[i + 3].toLong().and(0xFF)
            val isMdat = String(buf, i + 4, 4, Charsets.US_ASCII) == "mdat"
            // size==0 (to EOF) and size==1 (64-bit) are not handled; they end the walk.
            if (size < 8) break
            if (isMdat) payload += size - 8
            off += size
        }
        return payload
    }

    /**
     * Sums `mdat` payload bytes by walking the file's top-level box sizes;
     * -1 when the file cannot be read.
     */
    private fun mediaBytes(ctx: Context, uri: Uri): Long = try {
        ctx.contentResolver.openFileDescriptor(uri, "")?.use { pfd ->
            val ch = FileInputStream(pfd.fileDescriptor).channel
            val len = pfd.statSize
            val hdr = ByteBuffer.allocate(8)
            var off = 0L
            var mdat = 0L
            var cap = 0
            while (off + 8 <= len && cap++ < 4096) {
                hdr.clear()
                if (ch.position(off).read(hdr) < 8) break
                hdr.flip()
                val size = hdr.int.toLong() and 0xFFFFFFFFL
                val type = ByteArray(4).also { hdr.get(it) }.toString(Charsets.US_ASCII)
                // size==0 (to EOF) and size==1 (64-bit) are not handled; they end the walk.
                if (size < 8) break
                if (type == "mdat") mdat += size - 8
                off += size
            }
            mdat
        } ?: -1L
    } catch (e: Throwable) {
        TBLog.log("rec.media SCAN FAILED cls=${e.javaClass.simpleName}")
        -1L
    }

    /**
     * The single funnel every close path calls.
     *
     * A close without [id] is deferred for [FINISH_GRACE_MS] so the page's end
     * marker can still arrive. The recording is then published, or deleted when
     * it holds no media.
     */
    @Synchronized
    fun finalizeRecording(ctx: Context, why: String, id: String? = null) {
        val s = session
        if (s == null) {
            TBLog.log("rec.finalize NOOP why=$why — nothing open")
            return
        }
        if (!appliesTo(id, s.id)) {
            val n = staleDrops.incrementAndGet()
            TBLog.log("rec.finalize DROPPED why=$why$id open=${s.id} staleDrops=$n")
            return
        }
        if (defersFinalize(id)) {
            if (s.finishing) {
                TBLog.log("rec.finalize ALREADY-FINISHING why=$why${s.id} — ignored")
                return
            }
            s.finishing = true
            TBLog.log("rec.finalize DEFERRED why=$why${s.id} graceMs=$FINISH_GRACE_MS — waiting for the page's end marker")
            grace.schedule(Runnable {
                if (session === s) {
                    TBLog.log("rec.finalize GRACE-EXPIRED id=${s.id} after ${FINISH_GRACE_MS}ms — no end marker; finalising")
                    finalizeRecording(ctx, "grace:$why", s.id)
                }
            }, FINISH_GRACE_MS, TimeUnit.MILLISECONDS)
            return
        }
        finishedIds.add(s.id)
        session = null
        io.execute {
            try {
                val total = s.bytes.get()
                val durMs = System.currentTimeMillis() - s.startedAt
                val media = mediaBytes(ctx, s.uri)
                if (total <= 0L || media == 0L) {
                    ctx.contentResolver.delete(s.uri, null, null)
                    TBLog.log("rec.finalize why=$why${s.id} DELETED — no media (bytes=$total mdat=$media). The muxer opened and closed without writing a frame; a file like this lists as a recording and then refuses to play.")
                    return@execute
                }
                if (media < 0L) {
                    TBLog.log("rec.finalize id=${s.id} mdat scan UNAVAILABLE — publishing anyway")
                }
                val finalName = finalNameFor(s.peer, s.stamp)
                val renamed = finalName != fallbackName(s.stamp)
                ctx.contentResolver.update(s.uri, ContentValues().apply {
                    put(MediaStore.Video.Media.IS_PENDING, 0)
                    if (renamed) put(MediaStore.MediaColumns.DISPLAY_NAME, finalName)
                }, null, null)
                TBLog.log("rec.finalize name id=${s.id} renamed=$renamed nameLen=${finalName.length}")
                TBLog.log("rec.finalize why=$why${s.id} mime=${s.mimeType}${s.micMixed} mode=${s.mode} mdat=$media chunks=${s.chunks.get()} totalBytes=$total$durMs staleDrops=${staleDrops.get()} uri=${s.uri.lastPathSegment}")
            } catch (e: Throwable) {
                TBLog.log("rec.finalize why=$why${s.id} FAILED cls=${e.javaClass.simpleName}")
            }
        }
    }

    /** Records the page's metadata (mode, peer, mime) on the recording it names. */
    fun noteMeta(ctx: Context, json: String) {
        val o = try { JSONObject(json) } catch (_: Throwable) {
            val n = staleDrops.incrementAndGet()
            TBLog.log("rec.sink DROPPED — unparseable meta json staleDrops=$n")
            return
        }
        val id = o.optString("", "")
        val mode = o.optString("mode", "")
        if (mode != "" && mode != "mediarecorder") {
            val n = staleDrops.incrementAndGet()
            TBLog.log("rec.meta REJECTED id=$id — mode missing or unknown ('$mode') staleDrops=$n")
            return
        }
        var s = session
        if (s == null && mayLazyOpen(id, null, id in finishedIds)) {
            if (beginFor(ctx, id)) s = session
        }
        if (s != null && s.id == id) {
            val rawPeer = if (o.has("peer") && !o.isNull("peer")) o.optString("peer", "") else null
            val cleanPeer = sanitizePeer(rawPeer)
            if (rawPeer != null) {
                s.peer = cleanPeer
                TBLog.log("rec.meta peer id=$id present=true len=${rawPeer.length} usable=${cleanPeer != null} sanitizedLen=${cleanPeer?.length ?: 0}")
            }
            s.mimeType = o.optString("mime", null)
            s.micMixed = o.optBoolean("", false)
            s.mode = mode
            TBLog.log("rec.mime id=$id mime=${s.mimeType}${s.micMixed} mode=$mode" +
                (if (!s.micMixed) " — REMOTE-ONLY" else "") +
                (if (mode == "mediarecorder") " — FALLBACK PATH (re-encode; not a phase-2 number)" else ""))
            return
        }
        val n = staleDrops.incrementAndGet()
        TBLog.log("rec.meta DROPPED id=$id open=${s?.id} finished=${id in finishedIds} staleDrops=$n — arrived after the recording closed")
    }
}
