package com.dorrafen.aitalk

import java.net.URI

/**
 * Meeting WebView navigation: URL redaction for logging and URL rewrite.
 * Pure / testable.
 */
object MeetingNav {

    const val ENTRY_URL = "https://meet.example/pswork/login_m.php?app=1"
    const val HOST = "meet.example"
    const val BLANK_URL = "about:blank"
    // App-present signal carried as app=1 on the login URL.
    const val APP_PARAM = "app"
    const val APP_VALUE = "1"
    // Hard rewrite targets.
    const val CENTER = "/pswork/center_m.php"
    const val CENTER_V2 = "/pswork/center_m_v2.php"
    const val CENTER_V2_TAIL = ""
    const val LOGIN = "/pswork/login_m.php"
    const val LOGIN_TAIL_NAV = ""

    /**
     * Redact a (web-controlled) URL for logging: drop the whole query and
     * fragment.
     */
    fun redactUrl(url: String?): String {
        if (url == null) return "(null)"
        val cut = listOf(url.indexOf('?'), url.indexOf('#'))
            .filter { it >= 0 }
            .minOrNull()
        return if (cut != null) url.substring(0, cut) + (if (url[cut] == '?') "?<redacted>" else "#<redacted>") else url
    }

    /**
     * Does this URL indicate FULL mode was intended? Blank URLs and
     * about:blank -> false.
     */
    fun wantsFullMode(url: String?): Boolean {
        val path = (url ?: "").substringBefore('?')
        if (path.isBlank()) return false
        if (path == BLANK_URL) return false
        return !path.endsWith(CENTER_V2_TAIL) && !path.endsWith(LOGIN_TAIL_NAV)
    }

    /**
     * Compose the home (center) URL from the given language, theme and name.
     */
    fun homeUrl(lang: String, theme: String, name: String): String =
        "https://$HOST/pswork/${buildNext(lang, theme, name, null)}&app=1"

    /**
     * URL-encode a query-param value (spaces as "%20", not "+").
     */
    private fun encodeParam(v: String): String = java.net.URLEncoder.encode(v, "UTF-8").replace("+", "%20")

    /**
     * Build the `next` query: name is omitted when blank; the accept UUID,
     * when present, is appended last.
     */
    fun buildNext(lang: String, theme: String, name: String, acceptUuid: String?): String {
        val sb = StringBuilder("")
        sb.append("?lang=").append(encodeParam(lang)).append("&theme=").append(encodeParam(theme))
        if (name.isNotBlank()) sb.append("&name=").append(encodeParam(name))
        if (!acceptUuid.isNullOrBlank()) sb.append("&accept=").append(encodeParam(acceptUuid))
        return sb.toString()
    }

    /**
     * Redact the one-shot SSO token embedded in a URL: only a short nonce
     * prefix is kept, the rest of the URL stays readable.
     */
    fun redactSsoInUrl(url: String?): String {
        if (url == null) return "(null)"
        val i = url.indexOf("")
        if (i < 0) return url
        val body = url.substring(i + 4)
        val tok = body.substringBefore('&')
        val parts = tok.split(*charArrayOf())
        val red = if (parts.size == 6) "nonce:" + parts[4].take(8) else "unparseable"
        // Tail after the token kept readable
        return url.substring(0, i) + "" + red + ">" + body.substring(tok.length)
    }

    // Distinct redact tokens: "<redacted>" for the fragment and
    // "name=<len=N>" for names. Encoded values are decoded and redacted
    // recursively, bounded by this depth.
    private const val MAX_REDACT_DEPTH = 3

    fun redactForLog(url: String?): String {
        val redacted = redactSsoInUrl(url)
        if (redacted == "(null)") return redacted
        var out = redacted
        val hash = out.indexOf('#')
        if (hash >= 0) out = out.substring(0, hash) + "#<redacted>"
        val q = out.indexOf('?')
        if (q < 0) return out
        return out.substring(0, q + 1) + redactQuery(out.substring(q + 1), 0)
    }

    /** Redact the name pair of a query and recurse into encoded values. */
    private fun redactQuery(query: String, depth: Int): String {
        if (depth > MAX_REDACT_DEPTH) return query
        fun isAmp(s: String): Boolean =
            s.contains("", true) || s.contains("%26", true)
        return query.split(*charArrayOf())
            .joinToString("&") { pair ->
                val eq = pair.indexOf('=')
                if (eq < 0) return@joinToString pair
                val k = pair.substring(0, eq)
                val vRaw = pair.substring(eq + 1)
                when {
                    k.equals("name", true) -> "name=<len=${vRaw.length}>"
                    isAmp(vRaw) -> {
                        val inner = runCatching {
                            java.net.URLDecoder.decode(vRaw, "UTF-8")
                        }.getOrElse { return@joinToString pair }
                        val innerQ = inner.indexOf('?')
                        val innerRedacted = if (innerQ >= 0)
                            inner.substring(0, innerQ + 1) + redactQuery(inner.substring(innerQ + 1), depth + 1)
                        else redactQuery(inner, depth + 1)
                        if (innerRedacted == inner) pair
                        else {
                            val reEnc = runCatching {
                                java.net.URLEncoder.encode(innerRedacted, "UTF-8").replace("+", "%20")
                            }.getOrDefault(innerRedacted)
                            "$k=$reEnc"
                        }
                    }
                    else -> pair
                }
            }
    }

    /** host[:port]/path ONLY — query and fragment dropped (never logged). */
    fun hostAndPath(url: String?): String {
        if (url.isNullOrBlank()) return "(null)"
        return try {
            val u = URI(url)
            val host = u.host ?: return "(unparseable)"
            val port = if (u.port == -1 || u.port == 443) "" else ":${u.port}"
            "$host$port${u.rawPath ?: ""}"
        } catch (_: Throwable) {
            "(unparseable)"
        }
    }

    /**
     * Pure URL rewrite result: to = fixed URL or null, reason = rule tag.
     * Only the known paths are touched; everything else passes through.
     * rawPath/rawQuery/rawFragment are used so the rebuild never
     * double-encodes. rewrite() never throws.
     */
    data class Result(val to: String?, val reason: String)

    fun rewrite(url: String?): Result {
        val u = try {
            URI(url ?: "")
        } catch (_: Throwable) {
            return Result(null, "unparseable")
        }
        if (u.isOpaque) return Result(null, "opaque")
        val path = u.rawPath ?: return Result(null, "no-path")
        if (!u.host.equals(HOST, true)) return Result(null, "other-host")
        if (u.port != -1 && u.port != 443) return Result(null, "other-port")

        if (path == CENTER) {
            return Result(rewriteRebuild(u, CENTER_V2, u.rawQuery), "center->v2")
        }
        if (path == LOGIN) {
            // Replace an existing app param with app=1.
            val kept = (u.rawQuery ?: "").split(*charArrayOf()).filter { it.isNotEmpty() }
            val hadApp = kept.firstOrNull {
                it == APP_PARAM || it.startsWith("$APP_PARAM=")
            }?.substringAfter('=', "")
            if (hadApp == APP_VALUE) return Result(null, "login-already-app")
            val filtered = kept.filter { !(it == APP_PARAM || it.startsWith("$APP_PARAM=")) }
            val query = (filtered + "$APP_PARAM=$APP_VALUE").joinToString("&")
            return Result(rewriteRebuild(u, LOGIN, query), if (hadApp == null) "login-add-app" else "login-fix-app")
        }
        return Result(null, "no-rule")
    }

    private fun rewriteRebuild(u: URI, path: String, query: String?): String {
        val sb = StringBuilder()
        u.scheme?.let { sb.append(it).append("://") }
        u.rawAuthority?.let { sb.append(it) }
        sb.append(path)
        if (!query.isNullOrEmpty()) sb.append('?').append(query)
        u.rawFragment?.let { sb.append('#').append(it) }
        return sb.toString()
    }
}
