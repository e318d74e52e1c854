package com.dorrafen.aitalk

import android.content.Intent
import android.net.Uri

object CallIntentUris {
    fun buildUri(op: String, callId: String): Uri = TODO()
    fun validate(intent: Intent, op: String): String? = TODO()
}
