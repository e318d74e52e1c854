package com.dorrafen.aitalk

import android.content.Context

object MeetingRing {
    class Claim(val claimed: Boolean, val meetingUuid: String?, val meetingPw: String?, val callId: String?, val otherRinging: Boolean)
    fun onPush(ctx: Context, uuid: String, callerName: String, callerIdx: String, roomName: String, meetingPw: String?, callId: String) { TODO() }
    fun normalizeMeetingPw(a: String?, b: String?, c: String?): String? = TODO()
    fun claimForAccept(ctx: Context, uuid: String): Claim = TODO()
    fun claimForDecline(ctx: Context, uuid: String): Claim = TODO()
}
