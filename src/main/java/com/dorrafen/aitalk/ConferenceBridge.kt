/*
 * Passes each page payload unchanged to the injected host and does no parsing or checking itself,
 * so the host decides how rect and ring JSON are handled.
 */
package com.dorrafen.aitalk

import android.webkit.JavascriptInterface
import org.json.JSONException

/**
 * JavaScript interface for an embedded conference surface. Each call is forwarded directly to
 * the [ConferenceHost].
 */
class ConferenceBridge(
    private val host: ConferenceHost
) {
    /**
     * WebView runs JavaScript-interface methods on a background thread, not the main thread, so
     * host handlers must switch threads before touching views.
     */
    @JavascriptInterface
    fun openConference(rectJson: String) {
        host.onOpenConference(rectJson)
    }

    @JavascriptInterface
    fun conferenceRect(rectJson: String) {
        host.onConferenceRect(rectJson)
    }

    @JavascriptInterface
    fun closeConference() {
        host.onCloseConference()
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun onMeetingRing(json: String) {
        host.onMeetingRing(json)
    }

    @JavascriptInterface
    fun onMeetingRingEnd(json: String) {
        host.onMeetingRingEnd(json)
    }
}
