package com.dorrafen.aitalk

import android.content.Intent
import android.net.Uri

/**
 * Per-call data URIs for the call notification's intents
 * (`com.dorrafen.aitalk.call://<op>/<callId>`).
 *
 * PendingIntent identity ignores extras, so the URI is what keeps two calls'
 * intents apart; it also lets a receiver check that an intent was built for
 * its own op before it acts on the call id.
 */
object CallIntentUris {

    private const val SCHEME = BuildConfig.APPLICATION_ID + ".call"
    private const val MAX_ID_LEN = 128

    /** The data URI naming [op] and [callId]. */
    fun buildUri(op: String, callId: String): Uri =
        Uri.Builder().scheme(SCHEME).authority(op).appendPath(callId).build()

    /**
     * The call id the intent's data URI names, or null when the URI was not
     * built by [buildUri] for [op], the id is blank or over 128 characters, or
     * a `call_id` extra names another id.
     */
    fun validate(intent: Intent, op: String): String? {
        val uri = intent.data ?: return null
        if (uri.scheme != SCHEME || uri.authority != op) return null
        // Exactly one path segment: the call id.
        val id = uri.pathSegments.singleOrNull() ?: return null
        if (id.isBlank() || id.length > MAX_ID_LEN) return null
        // The extra is optional; when present it must agree with the URI.
        val extra = intent.getStringExtra(IncomingCallDispatcher.EXTRA_CALL_ID)
        if (extra != null && extra != id) {
            TBLog.log("call.uri MISMATCH op=$op uriId=$id extraId=$extra")
            return null
        }
        return id
    }
}
