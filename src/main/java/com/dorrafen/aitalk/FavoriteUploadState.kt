/*
 * Keeps at most one pending favorite-upload session in a process-wide volatile field: begin reuses
 * or replaces it, pending and uploadIdFor read it, and clear drops it.
 */
package com.dorrafen.aitalk

object FavoriteUploadState {
    data class Session(
        val name: String,
        val uri: String,
        val bytes: Long,
    ) {
        @Volatile
        var uploadId: String? = null

        @Volatile
        var allowMetered: Boolean = false
    }

    @Volatile
    private var currentSession: Session? = null

    fun begin(name: String, uri: String, bytes: Long): Session {
        val cur = currentSession
        // Only an exact match on name, uri and size resumes the old session, which keeps its
        // uploadId and allowMetered; any difference starts a fresh session.
        if (cur != null && cur.name == name && cur.uri == uri && cur.bytes == bytes) return cur
        if (cur != null) {
            TBLog.log("fav.state DISCARD stale session for ${CallRecorder.redact(cur.name)}")
        }
        val s = Session(name = name, uri = uri, bytes = bytes)
        currentSession = s
        return s
    }

    fun pending(): Session? = currentSession

    fun uploadIdFor(name: String): String? =
        currentSession?.takeIf { it.name == name }?.uploadId

    fun clear() {
        currentSession = null
    }
}
