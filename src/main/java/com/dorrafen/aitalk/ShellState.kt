package com.dorrafen.aitalk

/**
 * Process-wide shell state.
 */
object ShellState {
    @Volatile var isForeground: Boolean = false

    @Volatile var isResumed: Boolean = false

    /** A network drop was noted and has not been surfaced yet. */
    @Volatile var networkOfflinePending: Boolean = false

    /** Current FCM push token. Empty until one is set. */
    @Volatile var fcmToken: String = ""

    // name → download id, newest last; capped so it can't grow
    // without bound over a long-running process
    private const val DOWNLOAD_MEMO_CAP = 16
    private val downloads = LinkedHashMap<String, Long>()

    @Synchronized
    fun rememberDownload(name: String, id: Long) {
        // A plain put on an existing key keeps its old position, so removing it first moves a
        // repeated name to the newest end.
        downloads.remove(name)
        downloads[name] = id
        // With a cap of 16, remembering a 17th distinct name evicts the oldest.
        while (downloads.size > DOWNLOAD_MEMO_CAP) {
            val eldest = downloads.keys.firstOrNull() ?: break
            downloads.remove(eldest)
        }
    }

    @Synchronized
    fun downloadId(name: String): Long? = downloads[name]

    /** The most recently remembered download id. */
    @Synchronized
    fun lastDownloadId(): Long? = downloads.values.lastOrNull()
}
