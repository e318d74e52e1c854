/*
 * Checks the incoming-ring pieces under Robolectric: MeetingRing's notification, sheet launch and
 * claims, the push path through the messaging service into MainActivity's WebView, the call
 * sheet's accept and decline intents, and a player pausing when a call goes live. Results are read
 * off shadows: posted notifications, the next started activity, sent broadcasts and the last
 * JavaScript the WebView evaluated. After each test, reset claims meeting m-1 for decline, so a
 * ring a test leaves behind is ended before the next test.
 */
package com.dorrafen.aitalk

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class RingPartsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the current NotificationManager shadow.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After fun reset() {
        MeetingRing.claimForDecline(app, "m-1")
    }

    @Test fun meetingPushRingsOnceAndAcceptClaimStopsIt() {
        // The password given here is what claimForAccept returns later on; the test expects "pin".
        MeetingRing.onPush(app, "m-1", "Ann", "7", "Room", MeetingRing.normalizeMeetingPw(" ", null, "pin"), "c-1")
        assertEquals(NotificationChannels.MEETING, nm.allNotifications.single().channelId)
        val sheet = shadowOf(app).nextStartedActivity
        assertEquals(IncomingMeetingActivity::class.java.name, sheet.component?.className)
        assertEquals("m-1", sheet.getStringExtra(IncomingMeetingActivity.EXTRA_UUID))
        assertTrue(ConferenceState.isPending)

        // A repeat push for the same meeting starts no second sheet and posts no second
        // notification.
        MeetingRing.onPush(app, "m-1", "Ann", "7", "Room", null, "c-1")
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(1, nm.allNotifications.size)

        // A claim for another meeting while m-1 rings is refused, and the result reports the other
        // ring.
        val other = MeetingRing.claimForAccept(app, "m-2")
        assertFalse(other.claimed)
        assertTrue(other.otherRinging)

        // Claiming m-1 returns its password and call id, and clears both the notification and the
        // pending flag.
        val c = MeetingRing.claimForAccept(app, "m-1")
        assertTrue(c.claimed)
        assertEquals("pin", c.meetingPw)
        assertEquals("c-1", c.callId)
        assertTrue(nm.allNotifications.isEmpty())
        assertFalse(ConferenceState.isPending)
        // m-1 has already been claimed, so a decline claim finds nothing to claim.
        assertFalse(MeetingRing.claimForDecline(app, "m-1").claimed)
    }

    @Test fun meetingRingAutoDismisses() {
        MeetingRing.onPush(app, "m-1", "Ann", "7", "", null, "c-1")
        // Advancing the main looper 31 s lets the ring's timeout run.
        ShadowLooper.idleMainLooper(31, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(nm.allNotifications.isEmpty())
        assertFalse(ConferenceState.isPending)
    }

    // Jobs 18 and 19 from their starts: a meeting push rings, the sheet's Join reaches the live page
    @Test fun meetingPushRingsAndTheSheetsJoinTellsThePage() {
        // Points the app at a local origin; the finally block removes this again.
        System.setProperty("aitalk.origin", "https://127.0.0.1:9")
        try {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // The WebView is the first child of the first child of the content view.
            val web = (main.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as WebView
            // Push data as it would arrive from FCM, for a meeting that expires a minute from now.
            val push = Bundle().apply {
                for ((k, v) in mapOf("type" to "incoming_call", "v" to "1", "kind" to "meeting", "meeting_uuid" to "m-1",
                    "call_id" to "c-9", "caller_name" to "Ann", "meeting_pw" to "123", "from" to "srv",
                    "expires_at" to "${System.currentTimeMillis() + 60_000}")) putString(k, v)
            }
            // The message goes straight to onMessageReceived without any transport.
            Robolectric.buildService(AiTalkFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(push))
            assertEquals(NotificationChannels.MEETING, nm.allNotifications.single().channelId)
            assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("onShellConferencePending(true)"))
            // After a later page load the pending flag must be sent to the page again.
            shadowOf(web).webViewClient.onPageFinished(web, web.url)
            assertTrue("after a late load", shadowOf(web).lastEvaluatedJavascript.contains("onShellConferencePending(true)"))
            // The sheet is built from the intent MeetingRing started.
            val sheet = Robolectric.buildActivity(IncomingMeetingActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
            sheet.window.decorView.find(app.getString(R.string.conf_ring_accept))!!.performClick()
            ShadowLooper.idleMainLooper()
            // Join tells the page the meeting uuid and its password "123".
            assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("aitalkMeetingAccept(\"m-1\",\"123\")"))
            assertTrue(nm.allNotifications.isEmpty())
        } finally {
            System.clearProperty("aitalk.origin")
        }
    }

    /** The intent RingtoneService builds for the sheet. */
    private fun ringIntent(id: String, name: String, type: String?) =
        Intent(app, IncomingCallActivity::class.java).apply {
            // The data URI carries the kind "fullscreen" and the call id; validate checks it
            // later.
            data = CallIntentUris.buildUri("fullscreen", id)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("call_id", id); putExtra("caller_name", name)
            putExtra("call_type", type); putExtra("avatar_url", null as String?)
        }

    /**
     * Depth-first search for the first TextView whose text equals the given text exactly.
     */
    private fun View.find(text: String): TextView? = when {
        this is TextView && this.text == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    @Test fun callSheetAcceptStartsMainActivityWithTheAcceptIntent() {
        val a = Robolectric.buildActivity(IncomingCallActivity::class.java, ringIntent("k-1", "Bob", "video")).setup().get()
        val root = a.window.decorView
        // The call type "video" is shown as "Video call", next to the caller's name.
        assertTrue(root.find("Video call") != null && root.find("Bob") != null)
        root.find(app.getString(R.string.btn_accept))!!.performClick()
        val i = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, i.component?.className)
        assertEquals(IncomingCallDispatcher.ACTION_ACCEPT, i.action)
        // validate returns the call id from the intent when it matches the "accept" action.
        assertEquals("k-1", CallIntentUris.validate(i, "accept"))
        assertTrue(a.isFinishing)
    }

    @Test fun callSheetDeclineBroadcastsToCallActionReceiver() {
        // A blank name falls back to the default caller string, and a null type is shown as a
        // voice call.
        val a = Robolectric.buildActivity(IncomingCallActivity::class.java, ringIntent("k-2", " ", null)).setup().get()
        val root = a.window.decorView
        assertTrue(root.find(app.getString(R.string.call_default_caller)) != null && root.find("Voice call") != null)
        root.find(app.getString(R.string.btn_decline))!!.performClick()
        val b = shadowOf(app).broadcastIntents.last()
        assertEquals(CallActionReceiver::class.java.name, b.component?.className)
        assertEquals(IncomingCallDispatcher.ACTION_DECLINE, b.action)
        assertEquals("k-2", CallIntentUris.validate(b, "decline"))
    }

    @Test fun finishIfShowingIsScopedToTheShownCall() {
        val a = Robolectric.buildActivity(IncomingCallActivity::class.java, ringIntent("k-3", "Cy", "group")).setup().get()
        // A different call id leaves the sheet open; the matching id finishes it once the main
        // looper runs.
        IncomingCallActivity.finishIfShowing("other")
        ShadowLooper.idleMainLooper()
        assertFalse(a.isFinishing)
        IncomingCallActivity.finishIfShowing("k-3")
        ShadowLooper.idleMainLooper()
        assertTrue(a.isFinishing)
    }

    @Test fun playerPausesWhenACallBecomesActive() {
        val uri = android.net.Uri.parse("content://media/external/video/media/9")
        // The player shadow needs media info for this data source: 60,000 ms long, ready with no
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val c = Robolectric.buildActivity(RecordingPlayerActivity::class.java, RecordingPlayerActivity.intentFor(uri, "rec.mp4")).setup()
        ShadowLooper.idleMainLooper()
        // The activity's MediaPlayer sits in its private player field.
        val p = c.get().javaClass.getDeclaredField("player").apply { isAccessible = true }.get(c.get()) as android.media.MediaPlayer
        assertTrue(p.isPlaying)
        // A meeting going live is a call becoming active.
        Robolectric.buildService(MeetingForegroundService::class.java).create().destroy()
        ShadowLooper.idleMainLooper()
        assertFalse(p.isPlaying)
        c.destroy()
        // Destroying the player activity clears the callback it registered with the overlay
        // controller.
        assertNull(ActiveCallOverlayController.onCallStateChangedForPlayer)
    }
}
