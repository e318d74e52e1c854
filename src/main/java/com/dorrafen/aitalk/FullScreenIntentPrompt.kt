package com.dorrafen.aitalk

import android.content.Context

object FullScreenIntentPrompt {
    fun isPermissionGranted(ctx: Context): Boolean = TODO()
    fun openSettings(ctx: Context, src: String): Boolean = TODO()
    fun noteRangWithoutFsi(ctx: Context) { TODO() }
}
