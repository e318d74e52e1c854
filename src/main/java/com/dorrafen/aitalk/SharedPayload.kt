/*
 * Captures an incoming share intent into process-wide state and exposes it to a page as JSON plus
 * per-index file URLs. capture reads the stream URIs and text from the intent, describes each URI
 * through the ContentResolver, and replaces whatever was held before. toJson gives each item a URL
 * ending in its list index under SHARE_PATH, and itemForPath maps that path back to the held Item,
 * so both depend on the same list order. clear empties everything, after which isPending is false.
 */
package com.dorrafen.aitalk

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds an inbound ACTION_SEND / ACTION_SEND_MULTIPLE payload: the file URIs
 * are described here (name, mime, size) and served by index under
 * [SHARE_PATH].
 *
 * A re-share (new capture) replaces the held payload — latest share wins.
 */
object SharedPayload {
    /**
     * size is -1 when the provider reports no size.
     */
    data class Item(val uri: Uri, val name: String, val mime: String, val size: Long)

    const val SHARE_PATH = "/__shell_share__/"

    @Volatile private var items: List<Item> = emptyList()
    @Volatile private var text: String? = null
    /**
     * Capture time in milliseconds; 0 while nothing has been captured or after clear.
     */
    @Volatile private var stamp: Long = 0L

    fun isPending(): Boolean = items.isNotEmpty() || !text.isNullOrBlank()

    fun items(): List<Item> = items
    fun text(): String? = text

    /** Capture metadata + shared text from [intent]. */
    fun capture(cr: ContentResolver, intent: Intent): Boolean {
        val isSend = intent.action == Intent.ACTION_SEND
        val isMulti = intent.action == Intent.ACTION_SEND_MULTIPLE
        // Other actions return false and leave the held payload untouched.
        if (!isSend && !isMulti) return false
        val mime = intent.type
        val uris: List<Uri> = if (isSend) {
            listOfNotNull(
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            )
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM) ?: arrayListOf()
        }
        // URIs whose describe call throws are dropped, so item indices can differ from the
        // intent's URI order.
        items = uris.mapNotNull { describe(cr, it, mime) }
        text = intent.getStringExtra(Intent.EXTRA_TEXT)
        stamp = System.currentTimeMillis()
        // Names/mimes only, never bytes or URIs
        TBLog.log("share.in captured action=${intent.action} files=${items.size} " +
            "hasText=${!text.isNullOrBlank()} type=${intent.type}")
        items.forEachIndexed { i, it ->
            TBLog.log("share.in item[$i] name=${CallRecorder.redact(it.name)} " +
                "mime=${it.mime} size=${it.size}")
        }
        // True when only text was shared, even with no files.
        return isPending()
    }

    private fun describe(cr: ContentResolver, uri: Uri, fallbackMime: String?): Item? {
        var name = "shared"
        var size = -1L
        try {
            cr.query(uri, null, null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (ni >= 0) name = c.getString(ni) ?: name
                    val si = c.getColumnIndex(OpenableColumns.SIZE)
                    if (si >= 0 && !c.isNull(si)) size = c.getLong(si)
                }
            }
            // Mime order: the resolver's type, then the intent's type, then
            // application/octet-stream.
            val mime = cr.getType(uri) ?: fallbackMime ?: "application/octet-stream"
            return Item(uri, name, mime, size)
        } catch (t: Throwable) {
            TBLog.log("share.in describe FAILED uri=$uri cls=${t.javaClass.simpleName}")
            return null
        }
    }

    /** /__shell_share__/3 → the held item at index 3 (or null). */
    fun itemForPath(path: String): Item? {
        // For example, "/__shell_share__/3?x=1" gives "3?x=1", then "3", then index 3. Non-numeric
        // text gives null, and a negative or too-large index fails getOrNull.
        val idx = path.substringAfterLast('/').substringBefore('?').toIntOrNull() ?: return null
        return items.getOrNull(idx)
    }

    fun toJson(origin: String): String {
        val arr = JSONArray()
        items.forEachIndexed { i, it ->
            arr.put(JSONObject()
                .put("name", it.name)
                .put("mime", it.mime)
                .put("size", it.size)
                .put("url", "$origin$SHARE_PATH$i"))
        }
        return JSONObject()
            .put("hasPayload", isPending())
            .put("text", text ?: "")
            .put("files", arr)
            .put("ts", stamp)
            .toString()
    }

    fun clear() {
        TBLog.log("share.in cleared (${items.size} files)")
        // Also resets stamp, so toJson reports ts 0.
        items = emptyList(); text = null; stamp = 0L
    }
}
