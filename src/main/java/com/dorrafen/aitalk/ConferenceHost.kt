package com.dorrafen.aitalk

import org.json.JSONException

/**
 * Receives the embedded conference events forwarded by [ConferenceBridge].
 */
interface ConferenceHost {
    fun onOpenConference(rectJson: String)
    fun onConferenceRect(rectJson: String)
    fun onCloseConference()
    @Throws(JSONException::class)
    fun onMeetingRing(json: String)
    fun onMeetingRingEnd(json: String)
}
