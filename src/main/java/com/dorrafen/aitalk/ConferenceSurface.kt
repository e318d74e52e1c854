package com.dorrafen.aitalk

import android.app.Activity
import android.webkit.WebView
import android.widget.FrameLayout

class ConferenceSurface(private val act: Activity, private val root: FrameLayout, private val page: WebView) : ConferenceHost, ConferenceController.Surface {
    override fun onOpenConference(rectJson: String) { TODO() }
    override fun onConferenceRect(rectJson: String) { TODO() }
    override fun onCloseConference() { TODO() }
    override fun onMeetingRing(json: String) { TODO() }
    override fun onMeetingRingEnd(json: String) { TODO() }
    override fun createSurface(generation: Int) { TODO() }
    override fun destroySurface(generation: Int) { TODO() }
    fun onForegroundChanged(fg: Boolean) {}
    fun release() {}
}
