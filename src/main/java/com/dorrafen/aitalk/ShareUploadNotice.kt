package com.dorrafen.aitalk

import android.content.Context

object ShareUploadNotice {
    fun clear(ctx: Context, why: String) { TODO() }
}
