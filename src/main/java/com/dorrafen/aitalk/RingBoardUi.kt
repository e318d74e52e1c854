package com.dorrafen.aitalk

import android.content.Context
import android.view.View

object RingBoardUi {
    fun build(
        ctx: Context, logoRes: Int, title: String, caller: String, invites: String, accentHex: String,
        declineText: String, acceptText: String, onDecline: () -> Unit, onAccept: () -> Unit,
    ): View = TODO()
}
