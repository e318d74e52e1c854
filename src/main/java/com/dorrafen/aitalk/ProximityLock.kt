package com.dorrafen.aitalk

import android.content.Context

object ProximityLock {
    fun onCallStart(ctx: Context, kind: String) { TODO() }
    fun onSpeakerChanged(ctx: Context, on: Boolean) { TODO() }
    fun onCallEnd(source: String) { TODO() }
}
