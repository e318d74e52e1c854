package com.dorrafen.aitalk

import android.webkit.CookieManager

/**
 * Cookie-store helpers. Logs carry cookie names, lengths and at most the last
 * four characters of a value.
 */
object CookieJar {

    /**
     * Force the cookie store to disk.
     *
     * Best-effort and crash-proof: a failure is logged, never thrown.
     */
    fun flush(where: String) {
        try {
            CookieManager.getInstance().flush()
            TBLog.log("cookie.flush where=$where")
        } catch (e: Throwable) {
            TBLog.log("cookie.flush where=$where FAILED cls=${e::class.java.simpleName}")
        }
    }

    /**
     * Names-only accounting of what the store holds for the app origin at cold
     * start. Cookie values are never written to this line.
     */
    fun logColdStart() {
        try {
            val origin = MainActivity.appOrigin()
            val raw = CookieManager.getInstance().getCookie(origin)
            if (raw.isNullOrBlank()) {
                TBLog.log("cookie.jar coldstart origin=$origin psc_sess=absent names=[] — NO COOKIES AT ALL")
                return
            }
            val names = raw.split(*charArrayOf())
                .mapNotNull { it.substringBefore('=', "").trim().takeIf(String::isNotEmpty) }
                .distinct()
            val hasSession = names.any { it.equals("", true) }
            TBLog.log(
                "cookie.jar coldstart origin=$origin" + "" +
                    (if (hasSession) "present" else "ABSENT") +
                    " names=${names.sorted()}"
            )
        } catch (e: Throwable) {
            TBLog.log("cookie.jar coldstart FAILED cls=${e::class.java.simpleName}")
        }
    }

    /**
     * names + per-cookie lengths + last-4 chars of each value.
     */
    fun redact(raw: String?): String {
        if (raw.isNullOrBlank()) return "(none)"
        return raw.split(*charArrayOf()).mapNotNull { part ->
            val t = part.trim()
            if (t.isEmpty()) return@mapNotNull null
            val name = t.substringBefore('=', "").trim()
            val value = if (t.contains('=')) t.substringAfter('=') else ""
            if (name.isEmpty()) return@mapNotNull null
            val tail = if (value.length >= 4) value.takeLast(4) else "?"
            "$name=[len=${value.length}" + "" + "$tail]"
        }.joinToString("; ").ifEmpty { "(unparseable)" }
    }
}
