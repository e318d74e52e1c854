package com.dorrafen.aitalk

import java.net.URI

import org.json.JSONObject

/** Pure helpers for sharing a page-provided file out of the app. */
object ShareOut {
    data class Req(val id: String, val url: String, val mime: String, val name: String)
    const val R_BAD_JSON = "bad_json"
    const val R_DOWNLOAD_FAILED = "download_failed"
    const val R_NO_ACTIVITY = "no_activity"
    const val R_NO_CHOOSER = "no_chooser"
    const val R_NOT_SAME_ORIGIN = "not_same_origin"

    /** Parses what the page posted: {id,url,mime,name}. Null = not a share-out. */
    fun parse(json: String?): Req? = runCatching {
        // Null input returns null directly. Malformed JSON throws inside runCatching and also
        // yields null.
        val o = JSONObject(json ?: return null)
        val id = o.optString("id").trim()
        val url = o.optString("url").trim()
        // optString gives "" for a missing key, so a missing or blank id or url makes this not a
        // share-out.
        if (id.isEmpty() || url.isEmpty()) return null
        Req(
            id = id,
            url = url,
            mime = o.optString("mime").trim().ifEmpty { "application/octet-stream" },
            name = o.optString("name").trim(),
        )
    }.getOrNull()

    /** Only an https URL on [host] with [port] or [altPort] is accepted.
     *  A URL without an explicit port is treated as port 443. */
    fun isSameOrigin(url: String, host: String, port: Int, altPort: Int): Boolean = runCatching {
        val u = URI(url)
        val p = if (u.port == -1) 443 else u.port
        u.scheme == "https" && u.host == host && (p == port || p == altPort)
    }.getOrDefault(false)

    /** Cache filename for the shared temp file: keep the page-given name if it
     *  is a sane filename, else a stable id-derived one. Path separators and
     *  control chars are stripped so the name can never resolve a path. */
    fun cacheName(name: String, id: String): String {
        // Example: "../a/b.txt" filters to "..ab.txt", and trimming dots gives "ab.txt". Only
        // leading and trailing dots are removed.
        val cleaned = name
            .filter { it.code >= 0x20 && it.code != 0x7f && it !in "/\\:*?\"<>|" }
            .trim()
            .trim('.')
            .trim()
        if (cleaned.isNotEmpty()) return cleaned
        // Example: id "a-b_c" gives "share-abc". An id with no letters or digits gives
        // "share-file".
        return "share-" + id.filter { it.isLetterOrDigit() }.take(16).ifEmpty { "file" }
    }

    /** JS that reports the share-out outcome back to the page -
     *  a CustomEvent named `aitalk-share-result` with detail
     *  {id,status,reason} (reason JSON null when absent). The script
     *  evaluates to 'ok' or 'threw:' plus the error. */
    fun resultJs(id: String, status: String, reason: String?): String {
        // id and reason are serialized by JSONObject, so quotes and backslashes in them come out
        // escaped inside the script literal.
        val detail = JSONObject()
            .put("id", id)
            .put("status", status)
            .put("reason", reason ?: JSONObject.NULL)
        return "(function(){try{window.dispatchEvent(new CustomEvent('aitalk-share-result'," +
            "{detail:$detail}));return 'ok';}catch(e){return 'threw:'+e;}})()"
    }
}
