package com.dorrafen.aitalk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Handles the Decline / Dismiss actions of the incoming-call
 * notification. Each action is validated against the call id before
 * it is passed to [IncomingCallDispatcher]; a decline that ended the
 * current call is also routed to the page.
 */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // An intent without an action is ignored silently.
        val action = intent.action ?: return
        // Resolve the expected op from the action.
        val op = when (action) {
            "com.dorrafen.aitalk.ACTION_DECLINE" -> "decline"
            "com.dorrafen.aitalk.ACTION_DISMISS" -> "dismiss"
            else -> {
                TBLog.log("call.receiver REJECT unknown_action=$action")
                return
            }
        }

        // Reject the intent when validation yields no call id.
        val callId = CallIntentUris.validate(intent, op)
        // Rejects log the raw URI and call_id extra so a stale or malformed intent can be traced.
        if (callId == null) {
            TBLog.log(
                "call.receiver REJECT malformed_or_stale action=$action" +
                    " uri=${intent.data} extraCallId=${intent.getStringExtra("call_id")}"
            )
            return
        }
        // The action was already narrowed to these two, so no other branch is reachable.
        when (action) {
            "com.dorrafen.aitalk.ACTION_DECLINE" -> {
                // Only notify the page when the decline ended the current call.
                val result = IncomingCallDispatcher.declineCall(ctx, callId, "user-decline")
                TBLog.log("call.receiver DECLINE id=$callId result=$result")
                // Any other result skips the page, which would otherwise get a decline for a call
                // that is no longer current.
                if (result == IncomingCallDispatcher.EndResult.ENDED_CURRENT) {
                    val routed = MainActivity.tryPostDecline(callId)
                    TBLog.log("call.decline routed-via-page=$routed id=$callId")
                } else {
                    TBLog.log(
                        "call.decline SKIPPED page notification — result=$result" +
                            " (stale/tombstoned)"
                    )
                }
            }
            "com.dorrafen.aitalk.ACTION_DISMISS" -> {
                // A dismiss is never routed to the page; only the dispatcher sees it.
                val result = IncomingCallDispatcher.dismissCall(ctx, callId, "notification-dismiss")
                TBLog.log("call.receiver DISMISS id=$callId result=$result")
            }
        }
    }

}
