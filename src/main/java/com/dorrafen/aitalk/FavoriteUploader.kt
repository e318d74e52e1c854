/*
 * Decides whether a recording may be uploaded to Favorites and starts FavoriteUploadService when
 * it may. request runs a fixed chain of checks: the server still has the remembered favId, the
 * size, the fallback cap, the cached quota, the Wi-Fi state and whether an upload is already
 * running. It returns a status string. A connectivity callback, registered once by startWatching,
 * keeps the volatile Wi-Fi state current, pushes changes to RecordingsBridge and can resume a
 * paused session. The cached quota and the name-to-favId preferences share favLock.
 */
package com.dorrafen.aitalk

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL

object FavoriteUploader {
    enum class Net { NO_WIFI, METERED_WIFI, READY }

    /**
     * 8 × 1024 × 1024 = 8,388,608 bytes.
     */
    const val CHUNK = 8L * 1024L * 1024L

    const val MAX_RESYNCS = 8

    /**
     * 10 GiB is 10,737,418,240 bytes; request refuses anything larger with "too-large" whatever
     * the server would allow.
     */
    const val MAX_BYTES_FALLBACK = 10L * 1024L * 1024L * 1024L

    /**
     * 5 × 60 × 1000 = 300,000 ms; older quota figures are ignored by wouldExceedQuota.
     */
    const val QUOTA_TTL_MS = 5L * 60L * 1000L

    /**
     * -1 means unknown; used, limit and the timestamp are written together under favLock.
     */
    @Volatile
    private var favUsed: Long = -1L

    @Volatile
    private var favLimit: Long = -1L

    @Volatile
    private var favQuotaAtMs: Long = 0L

    private val favLock = Any()

    /**
     * A non-positive limit is ignored and leaves any earlier valid quota in place.
     */
    fun noteQuota(used: Long, limit: Long) {
        if (limit <= 0L) return
        synchronized(favLock) {
            favUsed = used; favLimit = limit; favQuotaAtMs = System.currentTimeMillis()
        }
        TBLog.log("fav.quota used=$used limit=$limit")
    }

    /**
     * Returns early when no quota is cached, so the log line appears only when one was actually
     * cleared.
     */
    fun invalidateQuota(why: String) {
        synchronized(favLock) {
            if (favLimit <= 0L) return
            favUsed = -1L; favLimit = -1L; favQuotaAtMs = 0L
        }
        TBLog.log("fav.quota INVALIDATED why=$why")
    }

    internal fun resetQuotaForTest() {
        favUsed = -1L; favLimit = -1L; favQuotaAtMs = 0L
    }

    /**
     * Returns false, leaving the decision to the server, when no quota is known or it is stale.
     * For example, used 9 GB, limit 10 GB and bytes 2 GB within five minutes gives 11 > 10, so the
     * result is true.
     */
    fun wouldExceedQuota(bytes: Long, nowMs: Long = System.currentTimeMillis()): Boolean {
        synchronized(favLock) {
            if (favLimit <= 0L || favUsed < 0L) return false
            if (nowMs - favQuotaAtMs > QUOTA_TTL_MS) {
                TBLog.log("fav.quota STALE — not refusing locally"); return false
            }
            return favUsed + bytes > favLimit
        }
    }

    /**
     * Refusal codes map to page state keys; any other code passes through unchanged.
     */
    fun pageStateFor(code: String): String = when (code) {
        "quota-full" -> "rec.quota_full"
        "too-large" -> "rec.too_large"
        else -> code
    }

    /**
     * A non-positive maxBytes means no limit.
     */
    fun exceedsMax(bytes: Long, maxBytes: Long): Boolean = maxBytes > 0L && bytes > maxBytes

    /**
     * READY always passes, METERED_WIFI passes only with consent, and NO_WIFI never passes.
     */
    internal fun admitsNet(net: Net, allowMetered: Boolean): Boolean =
        net == Net.READY || (allowMetered && net == Net.METERED_WIFI)

    /**
     * Consent comes from the pending session, so with no session only READY counts.
     */
    fun resumableNow(): Boolean {
        val s = FavoriteUploadState.pending()
        return admitsNet(netState(), s != null && s.allowMetered)
    }

    fun retainsSession(result: String): Boolean = result == "paused"

    /**
     * Unvalidated Wi-Fi counts as NO_WIFI even when unmetered; validated but metered Wi-Fi is
     * METERED_WIFI.
     */
    fun classify(hasWifi: Boolean, notMetered: Boolean, validated: Boolean): Net =
        if (!hasWifi || !validated) Net.NO_WIFI else if (notMetered) Net.READY else Net.METERED_WIFI

    /**
     * A null caps makes all three flags false, which gives NO_WIFI.
     */
    fun classify(caps: NetworkCapabilities?): Net =
        classify(
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true,
            caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true,
            caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true,
        )

    /**
     * Stays NO_WIFI until the callback reports a network, so request answers "no-wifi" until then.
     */
    @Volatile
    private var net: Net = Net.NO_WIFI

    /**
     * Set before the service lookup, so later calls return at once even if the lookup or the
     * registration did not succeed.
     */
    @Volatile
    private var started = false

    fun netState(): Net = net

    fun startWatching(ctx: Context) {
        if (started) return
        started = true
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            private fun update(n: Network?, why: String) {
                // A failing capability lookup is treated as null, which classifies as NO_WIFI.
                val caps = n?.let { try { cm.getNetworkCapabilities(it) } catch (_: Throwable) { null } }
                val was = net
                net = classify(caps)
                if (net != was) {
                    TBLog.log("fav.net $was -> $net why=$why")
                    RecordingsBridge.pushUploadState()
                    // A resume is attempted only on a change of state, and only when the new state
                    // admits the pending session.
                    if (resumableNow()) FavoriteUploadService.wifiReturned(ctx)
                }
            }

            override fun onAvailable(n: Network) = update(n, "onAvailable")
            // Classifies the delivered capabilities directly instead of querying the manager
            // again.
            override fun onCapabilitiesChanged(n: Network, c: NetworkCapabilities) {
                val was = net
                net = classify(c)
                if (net != was) {
                    TBLog.log("fav.net $was -> $net why=onCapabilitiesChanged")
                    RecordingsBridge.pushUploadState()
                    if (resumableNow()) FavoriteUploadService.wifiReturned(ctx)
                }
            }

            // Losing the network only drops to NO_WIFI; no resume is attempted here.
            override fun onLost(n: Network) {
                val was = net
                net = Net.NO_WIFI
                if (net != was) {
                    TBLog.log("fav.net $was -> $net why=onLost")
                    RecordingsBridge.pushUploadState()
                }
            }
        }
        try {
            // The request asks for Wi-Fi with internet, so cellular networks do not reach these
            // callbacks.
            cm.registerNetworkCallback(
                NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(), cb
            )
            TBLog.log("fav.net callback registered")
        } catch (t: Throwable) {
            TBLog.log("fav.net register FAILED cls=${t.javaClass.simpleName}")
        }
    }

    /**
     * Maps each recording name to the favId the server returned for it.
     */
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("fav_uploaded", Context.MODE_PRIVATE)

    fun favIdFor(ctx: Context, name: String): String? =
        synchronized(favLock) { prefs(ctx).getString(name, null) }

    // Checks with the server that the remembered favorite still exists; only a 404/410 drops the hint.
    fun verifiedFavId(ctx: Context, name: String): String? {
        val favId = favIdFor(ctx, name) ?: return null
        val live = try {
            val origin = "https://favorites.example:11090"
            val url = "$origin/api/fav_file/$favId"
            val code = (URL(url).openConnection() as HttpURLConnection).run {
                requestMethod = "HEAD"
                connectTimeout = 2500
                readTimeout = 2500
                // Sends the WebView cookies for this URL so the HEAD carries the same session.
                CookieManager.getInstance().getCookie(url)?.let { if (it.isNotEmpty()) setRequestProperty("Cookie", it) }
                // Reading responseCode is what sends the request.
                responseCode
            }
            when {
                code in 200..299 -> true
                // The hint is removed only if the stored favId is still the one checked; otherwise
                // the newer stored value is returned.
                code == 404 || code == 410 -> {
                    val cleared = forgetUploadedIfStill(ctx, name, favId)
                    TBLog.log("fav.verify GONE name=${CallRecorder.redact(name)} favId=$favId http=$code — cleared=$cleared")
                    if (cleared) return null
                    return favIdFor(ctx, name)
                }
                else -> {
                    TBLog.log("fav.verify INCONCLUSIVE name=${CallRecorder.redact(name)} http=$code — keeping hint")
                    true
                }
            }
        } catch (t: Throwable) {
            TBLog.log("fav.verify UNREACHABLE cls=${t.javaClass.simpleName} — keeping hint")
            true
        }
        return if (live) favId else null
    }

    /**
     * The write happens under favLock so it cannot interleave with the compare-and-remove in
     * forgetUploadedIfStill.
     */
    fun rememberUploaded(ctx: Context, name: String, favId: String) {
        synchronized(favLock) {
            RecordingsBridge.noteStoreChanged()
            prefs(ctx).edit().putString(name, favId).apply()
            TBLog.log("fav.uploaded remembered name=${CallRecorder.redact(name)} favId=$favId")
        }
    }

    /**
     * Removes only when the stored favId equals expected; a removal also clears the cached quota,
     * since server usage has changed.
     */
    fun forgetUploadedIfStill(ctx: Context, name: String, expected: String): Boolean {
        synchronized(favLock) {
            RecordingsBridge.noteStoreChanged()
            val cur = prefs(ctx).getString(name, null)
            if (cur != expected) {
                TBLog.log("fav.verify STALE name=${CallRecorder.redact(name)} — favId changed under the verify; keeping the newer one")
                return false
            }
            prefs(ctx).edit().remove(name).apply()
            invalidateQuota("forget-uploaded")
            return true
        }
    }

    /**
     * Returns the code of the first failing check, in this order: already-uploaded, error (size
     * unknown or zero), too-large, quota-full, no-wifi or metered-wifi, busy, and error if the
     * service fails to start; otherwise it returns pending.
     */
    fun request(ctx: Context, name: String, uri: Uri, allowMetered: Boolean = false): String {
        // May block the calling thread for a HEAD request with 2.5 s connect and 2.5 s read
        // timeouts.
        val verified = verifiedFavId(ctx, name)
        if (verified != null) {
            TBLog.log("fav.upload REFUSED name=${CallRecorder.redact(name)} — still in Favorites favId=$verified")
            return "already-uploaded"
        }
        val bytes = sizeOf(ctx, uri)
        if (bytes <= 0L) {
            TBLog.log("fav.upload REFUSED name=${CallRecorder.redact(name)} — unreadable"); return "error"
        }
        if (bytes > MAX_BYTES_FALLBACK) {
            TBLog.log("fav.upload REFUSED bytes=$bytes — over the $MAX_BYTES_FALLBACK fallback cap")
            return "too-large"
        }
        if (wouldExceedQuota(bytes)) {
            TBLog.log("fav.upload REFUSED bytes=$bytes — quota full (local pre-check)"); return "quota-full"
        }
        // Reads the field once so the admit test and the refusal reason see the same value.
        val here = net
        if (!admitsNet(here, allowMetered)) {
            return if (here == Net.NO_WIFI) {
                TBLog.log("fav.upload REFUSED — no Wi-Fi"); "no-wifi"
            } else {
                TBLog.log("fav.upload REFUSED — metered Wi-Fi"); "metered-wifi"
            }
        }
        if (here == Net.METERED_WIFI) {
            TBLog.log("fav.upload metered ACCEPTED on user consent name=${CallRecorder.redact(name)}")
        }
        // Only one upload runs at a time.
        if (FavoriteUploadService.running) {
            TBLog.log("fav.upload REFUSED — another upload is already running"); return "busy"
        }
        if (!FavoriteUploadService.start(ctx, name, uri, bytes, allowMetered)) return "error"
        return "pending"
    }

    /**
     * Pins allowMetered to false for callers that cannot use the default argument, such as Java.
     */
    fun request(ctx: Context, name: String, uri: Uri): String = request(ctx, name, uri, allowMetered = false)

    /**
     * A null descriptor or any exception gives -1, which request treats as unreadable.
     */
    fun sizeOf(ctx: Context, uri: Uri): Long = try {
        ctx.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: -1L
    } catch (_: Throwable) {
        -1L
    }
}
