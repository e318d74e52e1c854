package com.dorrafen.aitalk

import android.content.Context
import android.os.PowerManager

/**
 * The proximity wake lock: the screen goes dark against the ear while a
 * non-video call plays on the earpiece ([AudioRouter.isSpeaker] false). It is
 * released when the call moves to the speaker and when the call ends.
 */
object ProximityLock {

    private const val TAG = "aitalk:proximity"

    private var lock: PowerManager.WakeLock? = null

    /** The live call's kind from [onCallStart]; null when no call is up. */
    private var kind: String? = null

    /** The page's only video kind, as in AndroidShell.onCallStart. */
    private fun isVideo(k: String) = k == "video1v1"

    @Synchronized
    fun onCallStart(ctx: Context, kind: String) {
        this.kind = kind
        when {
            isVideo(kind) -> release("video-call")
            AudioRouter.isSpeaker -> release("call-start-speaker")
            else -> acquire(ctx, "call-start:$kind")
        }
    }

    /** Follows a speaker toggle during a call; [on] is the new route (true = speaker). */
    @Synchronized
    fun onSpeakerChanged(ctx: Context, on: Boolean) {
        val k = kind
        // Before onCallStart (the opening posture) the kind is unknown, so only a release applies.
        if (on || k == null || isVideo(k)) release("speaker=$on kind=$k")
        else acquire(ctx, "earpiece:$k")
    }

    @Synchronized
    fun onCallEnd(source: String) {
        kind = null
        release("call-end:$source")
    }

    private fun acquire(ctx: Context, why: String) {
        if (lock?.isHeld == true) return
        try {
            val pm = ctx.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            val l = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG)
            l.setReferenceCounted(false)
            l.acquire()
            lock = l
            TBLog.log("prox.lock ACQUIRED why=$why")
        } catch (t: Throwable) {
            TBLog.log("prox.lock ACQUIRE FAILED why=$why cls=${t.javaClass.simpleName} msg=${t.message}")
        }
    }

    private fun release(why: String) {
        val l = lock ?: return
        lock = null
        // RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY keeps the screen dark until the phone leaves the ear.
        try {
            if (l.isHeld) l.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
            TBLog.log("prox.lock RELEASED why=$why")
        } catch (t: Throwable) {
            TBLog.log("prox.lock RELEASE FAILED why=$why cls=${t.javaClass.simpleName}")
        }
    }
}
