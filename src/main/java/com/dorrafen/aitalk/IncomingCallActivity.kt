package com.dorrafen.aitalk

import android.app.Activity

class IncomingCallActivity : Activity() {
    companion object {
        fun finishIfShowing(callId: String) { TODO() }
        fun finishAnyIfShowing() { TODO() }
    }
}
