package com.dorrafen.aitalk

import android.content.BroadcastReceiver
import android.content.Context

object MeetingDecline {
    fun notifyInviter(ctx: Context, callId: String?, uuid: String, src: String, pending: BroadcastReceiver.PendingResult?) { TODO() }
}
