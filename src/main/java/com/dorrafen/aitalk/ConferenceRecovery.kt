package com.dorrafen.aitalk

/**
 * Conference-visibility DECISIONS, as pure functions.
 */
object ConferenceRecovery {

    /** How long after an accept a conference waits before it may rise anyway. */
    const val ACCEPT_TAKEOVER_MS = 12_000L

    /**
     * May a CONFERENCE rise now?
     *
     * Yes when nothing was accepted, when the call is connected, or once [ACCEPT_TAKEOVER_MS]
     * has passed since the accept.
     */
    fun mayOpenConference(sinceAcceptMs: Long?, callConnected: Boolean): Boolean =
        sinceAcceptMs == null || callConnected || sinceAcceptMs >= ACCEPT_TAKEOVER_MS

    /** How long a main-frame load may sit before the screen says it is still connecting. */
    const val STILL_CONNECTING_MS = 8_000L

    // ─── WebView health ──────────────────────────────────────────────────────

    enum class WebViewHealth {
        /** Never given a request to serve. */
        EMPTY,
        /** A main-frame request is in flight. */
        LOADING,
        /** A page produced a main-frame document and has not failed since. */
        HEALTHY,
        /** The last main-frame load failed. */
        MAIN_FRAME_FAILED
    }

    /** A WebView may only be reused when it is [WebViewHealth.HEALTHY]. */
    fun mayReuse(health: WebViewHealth): Boolean = health == WebViewHealth.HEALTHY

    /**
     * Does this main-frame error come from a connectivity failure that may recover?
     *
     * A `net::` description decides on its own; otherwise the WebView error code is checked.
     */
    fun isRecoverableLoadError(code: Int, description: String?): Boolean {
        // A null description skips the net:: check and falls through to the code check.
        val d = description ?: ""
        // A net:: description decides alone: an unlisted net:: error returns false whatever the
        // code is.
        if (d.startsWith("net::")) {
            // ERR_CONNECTION_ is a prefix, so it covers the whole family, such as
            // ERR_CONNECTION_REFUSED and ERR_CONNECTION_RESET.
            return d.startsWith("net::ERR_NAME_NOT_RESOLVED") ||
                d.startsWith("net::ERR_INTERNET_DISCONNECTED") ||
                d.startsWith("net::ERR_CONNECTION_") ||
                d.startsWith("net::ERR_NAME_RESOLUTION_FAILED") ||
                d.startsWith("net::ERR_ADDRESS_UNREACHABLE") ||
                d.startsWith("net::ERR_NETWORK_CHANGED") ||
                d.startsWith("net::ERR_TIMED_OUT")
        }
        // These are the WebViewClient codes ERROR_HOST_LOOKUP (-2), ERROR_CONNECT (-6), ERROR_IO
        // (-7) and ERROR_TIMEOUT (-8).
        return code == -2 || code == -6 || code == -7 || code == -8
    }

    enum class LoadingPhase { SIGNING_IN, CONNECTING_TO_MEETING, STILL_CONNECTING }

    /**
     * What the screen says WHILE it cannot show anything: signing in until navigation starts,
     * then connecting to the meeting, and still connecting once [STILL_CONNECTING_MS] has passed.
     */
    fun loadingPhase(elapsedMs: Long, navigationStarted: Boolean): LoadingPhase = when {
        // Time is checked first, so 9000 ms gives STILL_CONNECTING even when navigation never
        // started.
        elapsedMs >= STILL_CONNECTING_MS -> LoadingPhase.STILL_CONNECTING
        // For example, 3000 ms with navigation started gives CONNECTING_TO_MEETING.
        navigationStarted -> LoadingPhase.CONNECTING_TO_MEETING
        else -> LoadingPhase.SIGNING_IN
    }
}
