package com.dorrafen.aitalk

import android.app.Activity

class MainActivity : Activity() {
    companion object {
        const val HOST = "aitalk.example"
        const val PORT = 443
        const val ALT_PORT = 8443
        fun appOrigin(): String = TODO()
        fun liveMainActivity(): MainActivity? = TODO()
        fun notifyFcmTokenReadyIfPageLoaded() { TODO() }
        fun hideShareStripIfLive() { TODO() }
        fun shareFileIfLive(json: String?): Boolean = TODO()
        fun showShellDiagnosticIfLive(): Boolean = TODO()
        fun checkForUpdatesIfLive(): Boolean = TODO()
        fun tryPostDecline(callId: String): Boolean = TODO()
        fun notifyCallEndedIfLive(callId: String, source: String) { TODO() }
        fun setConferenceBadge(v: Boolean, why: String) { TODO() }
        fun meetingAcceptIfLive(uuid: String, pw: String?) { TODO() }
        fun meetingEndedIfLive(uuid: String) { TODO() }
        fun meetingDeclineIfLive(uuid: String) { TODO() }
    }
    fun showOverlayPermissionDialog(): Boolean = TODO()
}
