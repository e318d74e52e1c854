package com.dorrafen.aitalk

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/**
 * Job 20 (embedded conference) and the page side of job 18, through [ConferenceBridge], on a bare
 * Activity (no MainActivity, no AiTalkApplication).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@Suppress("DEPRECATION")
class ConferenceTest {
    private lateinit var act: Activity
    private lateinit var root: FrameLayout
    private lateinit var page: WebView
    private lateinit var surface: ConferenceSurface
    private lateinit var bridge: ConferenceBridge

    @Before fun setUp() {
        ConferenceState.setPending(false, "test")
        act = Robolectric.buildActivity(Activity::class.java).setup().get()
        root = FrameLayout(act)
        page = WebView(act)
        root.addView(page)
        act.setContentView(root)
        surface = ConferenceSurface(act, root, page)
        surface.onForegroundChanged(true)
        bridge = ConferenceBridge(surface)
    }

    @After fun tearDown() {
        surface.release()
        ConferenceState.setPending(false, "test")
    }

    private fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun confWeb(): WebView? = views(root).filterIsInstance<WebView>().firstOrNull { it !== page }
    private fun shows(res: Int): Boolean = views(root).any { it is TextView && it.isShown && it.text == act.getString(res) }
    private fun tap(res: Int) = views(root).first { it is TextView && it.text == act.getString(res) }.performClick()
    private fun client(w: WebView) = shadowOf(w).webViewClient

    /** Plays the chat page answering the next SsoPoll tick with [answer]. */
    private fun answerPoll(answer: String) {
        idle(1_000)
        assertEquals(SsoPoll.POLL_JS, shadowOf(page).lastEvaluatedJavascript)
        shadowOf(page).lastEvaluatedJavascriptCallback.onReceiveValue("\"$answer\"")
        idle()
    }

    private fun open(json: String = RECT) {
        bridge.openConference(json)
        idle()
    }

    private fun bounds(w: WebView) = ((w.parent as View).layoutParams as FrameLayout.LayoutParams)
        .let { listOf(it.leftMargin, it.topMargin, it.width, it.height) }

    /** Taps the sign-in card; the page's aitalkSsoToken is pending for a tick, then resolves. */
    private fun signIn() {
        tap(R.string.conf_signin_action)
        assertEquals(SsoPoll.KICK_JS, shadowOf(page).lastEvaluatedJavascript)
        answerPoll("pending|")
        answerPoll("ok|tok")
    }

    private fun openSignedIn(): WebView {
        open()
        signIn()
        return confWeb()!!
    }

    @Test fun openSignInLoadAndMove() {
        open("""{"top":10,"left":5,"width":100,"height":200,"dpr":2}""")
        val w = confWeb()!!
        assertEquals(listOf(10, 20, 200, 400), bounds(w))
        assertTrue("a bare open offers sign-in, never signs in", shows(R.string.conf_signin_prompt))
        assertNull(w.url)
        signIn()
        assertEquals(ENTRY, w.url)
        bridge.conferenceRect("""{"top":50,"left":0,"width":300,"height":100,"dpr":1}""")
        idle()
        assertEquals(listOf(0, 50, 300, 100), bounds(w))
    }

    @Test fun ssoFailureShowsFailureAndOffersSignInAgain() {
        open()
        tap(R.string.conf_signin_action)
        answerPoll("err|denied")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertNotNull(dialog)
        assertEquals(act.getString(R.string.conf_sso_fail_title), shadowOf(dialog).title)
        assertTrue(shows(R.string.conf_signin_prompt))
        assertNull(confWeb()!!.url)
    }

    @Test fun loadingPhasesFollowTheLoad() {
        val w = openSignedIn()
        assertTrue(shows(R.string.conf_loading_signin))
        client(w).onPageStarted(w, ENTRY, null)
        idle(1_000)
        assertTrue(shows(R.string.conf_loading_meeting))
        idle(8_000)
        assertTrue(shows(R.string.conf_loading_still))
        client(w).onPageFinished(w, ENTRY)
        assertFalse(shows(R.string.conf_loading_still))
    }

    @Test fun recoverableErrorRetriesUnrecoverableWaitsForTheUser() {
        val w = openSignedIn()
        client(w).onPageStarted(w, ENTRY, null)
        client(w).onReceivedError(w, -2, "net::ERR_NAME_NOT_RESOLVED", ENTRY)
        client(w).onPageFinished(w, ENTRY)
        assertTrue(shows(R.string.conf_offline_retrying))
        idle(3_000)
        assertTrue("retried", shows(R.string.conf_loading_signin))

        client(w).onPageStarted(w, ENTRY, null)
        client(w).onReceivedError(w, -11, "net::ERR_SSL_PROTOCOL_ERROR", ENTRY)
        idle(10_000)
        assertTrue(shows(R.string.conf_offline_failed))
        tap(R.string.conf_offline_retry)
        assertTrue(shows(R.string.conf_loading_signin))
    }

    @Test fun lifecycleDropsAnUnsignedSurfaceAndKeepsASignedInOne() {
        open()
        val unsigned = confWeb()!!
        bridge.closeConference()
        idle()
        assertNull(confWeb())
        assertTrue(shadowOf(unsigned).wasDestroyCalled())

        val w = openSignedIn()
        client(w).onPageFinished(w, ENTRY)
        bridge.closeConference()
        surface.onForegroundChanged(false)
        idle()
        assertTrue("kept within the hour after sign-in", confWeb() === w)
        assertEquals(View.GONE, (w.parent as View).visibility)
        open()
        assertEquals(View.VISIBLE, (w.parent as View).visibility)
    }

    /** Needs MeetingRing's real body (job 18). */
    @Test fun pageMeetingRingRingsAndItsEndStopsIt() {
        val app = RuntimeEnvironment.getApplication()
        NotificationChannels.ensureAll(app)
        val nm = app.getSystemService(NotificationManager::class.java)
        bridge.onMeetingRing("""{"meeting_uuid":"m-1","caller_name":"Ann","caller_idx":"7","room_name":"Room","meeting_pw":"1234","call_id":"c-1"}""")
        idle()
        assertTrue(ConferenceState.isPending)
        assertTrue(shadowOf(nm).allNotifications.isNotEmpty())
        bridge.onMeetingRingEnd("""{"meeting_uuid":"m-1"}""")
        idle()
        assertFalse(ConferenceState.isPending)
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }

    private companion object {
        const val ENTRY = MeetingNav.ENTRY_URL
        const val RECT = """{"top":0,"left":0,"width":100,"height":100,"dpr":1}"""
    }
}
