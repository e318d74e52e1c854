package com.dorrafen.aitalk

import android.webkit.CookieManager
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Client for saving a favorite ("Watch Later") to the cloud as a resumable upload.
//
// PROTOCOL
//   1. POST  {origin}/api/fav_upload/init        JSON {name,bytes,mime}
//            → 2xx {uploadId, maxBytes, chunkBytes}
//            → 413 {error:'quota_exceeded', used, limit}
//   2. GET   {origin}/api/fav_upload/{id}        → {received}  (resume point)
//   3. PUT   {origin}/api/fav_upload/{id}        Content-Range: bytes a-b/total,
//                                                Content-Type: application/octet-stream
//            → 400 {error:'chunk_aborted', received}  (resync, never blind-retry)
//   4. POST  {origin}/api/fav_upload/{id}/finish → 2xx {favId}
//            → 413 {error:'quota_exceeded', used, limit}
//
// Auth is the WebView session cookie, sent on every request.
object FavApi {

    // One-shot /init result. `quotaExceeded` is kept apart from a plain HTTP
    // failure so callers can tell a 413 quota refusal from other errors.
    data class InitResult(
        val http: Int = 0,                 // 0 = threw
        val uploadId: String? = null,
        val maxBytes: Long = FavoriteUploader.MAX_BYTES_FALLBACK,
        val chunkBytes: Long = FavoriteUploader.CHUNK,
        val quotaExceeded: Boolean = false,
        val used: Long = -1, val limit: Long = -1,
    )

    data class PutResult(
        val code: Int,                     // HTTP status, or -1 when the request threw
        val resyncTo: Long? = null,        // server's `received` when a 400 chunk_aborted came back
    )

    data class FinishResult(
        val favId: String? = null,         // null when the server returned no favId
        val quotaExceeded: Boolean = false,
        val used: Long = -1, val limit: Long = -1,
        val http: Int = 0,                 // 0 on a quota refusal or when the request threw
    )

    // Opens a connection carrying the WebView session cookie. Without any
    // cookie the request is refused with an IOException; when the jar lacks
    // psc_sess only the cookie NAMES are logged, never their values.
    private fun open(url: String, method: String): HttpURLConnection {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        /**
         * Writes and reads of large chunks can be slow, so the read timeout is longer than the
         * connect timeout.
         */
        c.connectTimeout = 15_000; c.readTimeout = 60_000
        /**
         * getCookie can return null. orEmpty turns that into the no-cookie refusal below.
         */
        val jar = CookieManager.getInstance().getCookie(url).orEmpty()
        if (jar.isEmpty()) {
            TBLog.log("fav.auth NO COOKIE for $url — refusing to send")
            throw IOException("no-session-cookie")
        }
        if (!jar.contains("psc_sess")) {
            // Logs cookie names only, never their values.
            TBLog.log("fav.auth jar present but psc_sess absent names=[${jar.split(";").joinToString(",") { it.substringBefore("=").trim() }}]")
        }
        c.setRequestProperty("Cookie", jar)
        return c
    }

    // Parses a successful /init body; non-positive sizes fall back to the
    // defaults, an unparseable body yields a default InitResult.
    fun parseInitBody(text: String): InitResult = try {
        val o = JSONObject(text)
        InitResult(
            uploadId = o.optString("uploadId").ifBlank { null },
            maxBytes = o.optLong("maxBytes", FavoriteUploader.MAX_BYTES_FALLBACK).let { if (it > 0) it else FavoriteUploader.MAX_BYTES_FALLBACK },
            chunkBytes = o.optLong("chunkBytes", FavoriteUploader.CHUNK).let { if (it > 0) it else FavoriteUploader.CHUNK },
        )
    } catch (e: Throwable) {
        TBLog.log("fav.init UNPARSEABLE cls=${e.javaClass.simpleName}")
        InitResult()
    }

    // Detect a 413 quota refusal from an error body. Returns a quota
    // InitResult, or null when it isn't a quota refusal (caller falls back to
    // the HTTP-code path).
    fun quotaFrom(code: Int, body: String?): InitResult? {
        // Only a 413 with a non-blank body can be a quota refusal.
        if (code != 413 || body.isNullOrBlank()) return null
        val o = try { JSONObject(body) } catch (_: Throwable) { return null }
        if (o.optString("error") != "quota_exceeded") return null
        return InitResult(http = code, quotaExceeded = true, used = o.optLong("used", -1), limit = o.optLong("limit", -1))
    }

    // The JSON body `init` sends.
    fun initBody(name: String, bytes: Long, mime: String): String =
        JSONObject().put("name", name).put("bytes", bytes).put("mime", mime).toString()

    // POST /init with the session cookie. One call; the caller decides what to
    // do with the quota-vs-other-failure distinction.
    fun init(origin: String, name: String, bytes: Long, mime: String): InitResult = runCatching {
        val c = open("$origin/api/fav_upload/init", "POST")
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        c.outputStream.use { it.write(initBody(name, bytes, mime).toByteArray(Charsets.UTF_8)) }
        if (c.responseCode !in 200..299) {
            // A missing or unreadable error body becomes null, which quotaFrom treats as not a
            // quota refusal.
            val err = runCatching { c.errorStream?.bufferedReader()?.readText() }.getOrNull()
            quotaFrom(c.responseCode, err)?.also {
                TBLog.log("fav.init QUOTA used=${it.used} limit=${it.limit}")
                return@runCatching it
            }
            TBLog.log("fav.init HTTP ${c.responseCode}")
            return@runCatching InitResult(http = c.responseCode)
        }
        // parseInitBody never sets http, so the status is copied in here. An unparseable 2xx body
        // still reports its 2xx code but has a null uploadId.
        parseInitBody(c.inputStream.bufferedReader().readText()).copy(http = c.responseCode)
    }.getOrElse {
        TBLog.log("fav.init THREW ${it.javaClass.simpleName}")
        InitResult()
    }

    // GET resume point. Null on any failure or non-2xx response.
    fun received(origin: String, id: String): Long? = runCatching {
        val c = open("$origin/api/fav_upload/$id", "GET")
        if (c.responseCode !in 200..299) return@runCatching null
        // A 2xx body without `received` resumes from 0. A malformed body throws and becomes null.
        JSONObject(c.inputStream.bufferedReader().readText()).optLong("received", 0)
    }.getOrNull()

    // PUT one chunk [from .. to] (inclusive) of an InputStream positioned at
    // `from`. Sends at most the chunk's length; `onProgress` reports CUMULATIVE
    // bytes sent within this PUT.
    fun putChunk(
        origin: String,
        id: String,
        ins: InputStream,
        buf: ByteArray,
        from: Long,
        to: Long,
        total: Long,
        onProgress: (Long) -> Unit,
    ): PutResult = runCatching {
        // Both range ends are inclusive. from=8388608, to=16777215 gives len 8388608.
        val len = to - from + 1
        val c = open("$origin/api/fav_upload/$id", "PUT")
        c.doOutput = true
        c.setRequestProperty("Content-Range", "bytes $from-$to/$total")
        c.setRequestProperty("Content-Type", "application/octet-stream")
        // Fixes Content-Length to the chunk length. It must match the Content-Range span; len is
        // 8388608 for bytes 0-8388607.
        c.setFixedLengthStreamingMode(len)
        c.outputStream.use { out ->
            var left = len
            while (left > 0) {
                // Reads never cross the chunk end, so the stream is left at to + 1, ready for the
                // next chunk. With a 64 KiB buf and an 8 MiB chunk this is 128 reads.
                val n = ins.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                // Stops on a short source. Fewer bytes than the declared length are then written,
                // so the request cannot complete as declared.
                if (n <= 0) break // source ended early
                out.write(buf, 0, n)
                left -= n
                // Reports bytes sent so far in this PUT, not a delta and not the upload-wide
                // offset.
                onProgress(len - left)
            }
        }
        val code = c.responseCode
        var resyncTo: Long? = null
        if (code == 400) {
            val body = runCatching { c.errorStream?.bufferedReader()?.readText() }.getOrNull().orEmpty()
            val j = runCatching { JSONObject(body) }.getOrNull()
            // Only a chunk_aborted 400 carries a resync point. Any other 400 returns just the
            // code.
            if (j != null && j.optString("error") == "chunk_aborted") {
                val rec = j.optLong("received", -1)
                // A missing or negative `received` yields no resync point, so the caller never
                // resumes at -1.
                resyncTo = rec.takeIf { it >= 0 }
                TBLog.log("fav.put CHUNK_ABORTED from=$from serverReceived=$rec — resyncing, not retrying")
            } else {
                TBLog.log("fav.put HTTP 400 (not chunk_aborted) body=${body.take(80)}")
            }
        }
        PutResult(code, resyncTo)
    }.getOrElse {
        TBLog.log("fav.put THREW ${it.javaClass.simpleName}")
        PutResult(-1)
    }

    // POST /finish → {favId}. A 413 quota refusal surfaces as quotaExceeded.
    fun finish(origin: String, id: String): FinishResult = runCatching {
        val c = open("$origin/api/fav_upload/$id/finish", "POST")
        c.doOutput = true
        // Sends the POST with an empty body.
        c.outputStream.use { it.write(ByteArray(0)) }
        if (c.responseCode !in 200..299) {
            val err = runCatching { c.errorStream?.bufferedReader()?.readText() }.getOrNull()
            quotaFrom(c.responseCode, err)?.also {
                TBLog.log("fav.finish QUOTA used=${it.used} limit=${it.limit}")
                // http stays 0 here, so callers must check quotaExceeded rather than the status.
                return@runCatching FinishResult(quotaExceeded = true, used = it.used, limit = it.limit)
            }
            TBLog.log("fav.finish HTTP ${c.responseCode}")
            return@runCatching FinishResult(http = c.responseCode)
        }
        // A 2xx with an unparseable body falls through to the THREW path.
        val j = JSONObject(c.inputStream.bufferedReader().readText())
        FinishResult(favId = j.optString("favId").ifBlank { null }, http = c.responseCode)
    }.getOrElse {
        TBLog.log("fav.finish THREW ${it.javaClass.simpleName}")
        FinishResult()
    }
}
