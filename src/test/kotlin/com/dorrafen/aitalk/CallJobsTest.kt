package com.dorrafen.aitalk

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.startup.InitializationProvider
import com.dorrafen.aitalk.CallStateMachine.State
import com.dorrafen.aitalk.IncomingCallDispatcher.ACTION_ACCEPT
import com.dorrafen.aitalk.IncomingCallDispatcher.ACTION_DECLINE
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit.SECONDS

/** Jobs 12-17: message push, a 1:1 call's ring / accept / decline / end, the page's call, the bubble. */
@RunWith(RobolectricTestRunner::class)
class CallJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val sh get() = shadowOf(app)
    private val shell get() = AndroidShell(app)
    private val acts = ArrayList<ActivityController<MainActivity>>()
    private val svcs = ArrayList<ServiceController<*>>()

    @Before fun setUp() {
        System.setProperty("aitalk.origin", "https://127.0.0.1:9")
        TBLog.clear()
        CallStateMachine.resetForTest()
        sh.grantPermissions(POST_NOTIFICATIONS, RECORD_AUDIO)
        ActiveCallOverlayController::class.java.getDeclaredField("permissionAskedThisLaunch")
            .apply { isAccessible = true }.setBoolean(null, false)
    }

    @After fun tearDown() {
        svcs.forEach { it.destroy() }
        acts.forEach { it.pause().stop(); it.destroy() }
        shell.onCallEnd()
        CallStateMachine.resetForTest()
        System.clearProperty("aitalk.origin")
    }

    private fun push(vararg kv: Pair<String, String>) = Robolectric.buildService(AiTalkFirebaseMessagingService::class.java)
        .create().get().onMessageReceived(RemoteMessage(Bundle().apply {
            putString("google.priority", "high"); putString("google.ttl", "60"); putString("from", "srv")
            kv.forEach { (k, v) -> putString(k, v) }
        }))

    private fun later(ms: Long) = (System.currentTimeMillis() + ms).toString()
    private fun notifs() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private fun started(): Intent? = sh.nextStartedService
    private fun drain() { while (sh.nextStartedActivity != null) Unit }
    private fun stops() = generateSequence { sh.nextStoppedService?.component?.className }.toList()
    private val ringSvc = RingtoneService::class.java.name
    private val fgsSvc = CallForegroundService::class.java.name
    private fun idle(s: Long) = ShadowLooper.idleMainLooper(s, SECONDS)
    private fun logged(s: String) = TBLog.snapshot().contains(s)
    private fun current() = CallStateMachine.currentCallId()
    private fun state() = CallStateMachine.currentState()

    private fun call(id: String) = push("type" to "incoming_call", "v" to "1", "call_id" to id, "expires_at" to later(60_000))
    private fun end(vararg kv: Pair<String, String>) = push("type" to "call_end", *kv)

    /** A v1 push, then the service it started, run as the system runs it. */
    private fun ring(id: String): ServiceController<RingtoneService> {
        val i = call(id).let { started()!! }.also { assertEquals(ringSvc, it.component?.className) }
        return Robolectric.buildService(RingtoneService::class.java, i).create().startCommand(0, 1).also { svcs += it }
    }

    private fun ServiceController<*>.notif(): Notification = shadowOf(get() as Service).lastForegroundNotification
    private fun Notification.action(a: String) = actions.map { shadowOf(it.actionIntent).savedIntent }.single { it.action == a }
    private fun decline(i: Intent) = CallActionReceiver().onReceive(app, i)

    private fun launch(i: Intent = Intent(Intent.ACTION_MAIN)) =
        Robolectric.buildActivity(MainActivity::class.java, i).setup().also { acts += it }
    private val ActivityController<MainActivity>.web: WebView
        get() = (get().findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as FrameLayout).getChildAt(0) as WebView
    private fun WebView.loaded() = shadowOf(this).webViewClient.onPageFinished(this, url)
    private val WebView.js: String get() = shadowOf(this).lastEvaluatedJavascript.orEmpty()
    private fun WebView.answer(r: String) = shadowOf(this).lastEvaluatedJavascriptCallback.onReceiveValue("\"$r\"")

    @Test fun messagePushNotifiesOnceAndItsTapOpensTheConversation() {
        val c = launch()
        val msg = arrayOf("type" to "msg", "msg_id" to "cj-1", "conv_id" to "c-9", "name" to "Ann")
        push(*msg); push(*msg)
        push("type" to "msg", "msg_id" to "cj-2", "conv_id" to "c-9", "kind" to "sos", "body" to "Help")
        assertEquals("duplicate", 2, TBLog.snapshot().split("msg.push SHOWN").size - 1)
        val (chat, sos) = notifs().partition { it.channelId == NotificationChannels.MESSAGES }
        assertEquals("Ann", chat.single().extras.getString(Notification.EXTRA_TITLE))
        assertEquals(NotificationChannels.SOS to "Help", sos.single().run { channelId to "${extras.getCharSequence(Notification.EXTRA_TEXT)}" })

        c.newIntent(shadowOf(chat[0].contentIntent).savedIntent)
        assertFalse("waits for the page", c.web.js.contains("onShellOpenConversation"))
        c.web.loaded()
        assertEquals(MainActivity.pageScript("onShellOpenConversation", "c-9", false), c.web.js)
        c.newIntent(shadowOf(sos[0].contentIntent).savedIntent)
        assertEquals(MainActivity.pageScript("onShellOpenConversation", "c-9", true), c.web.js)
    }

    @Config(shadows = [FsiGranted::class])
    @Test fun incomingCallRingsWithItsNotificationAndSheetUntilTheLocalTimeout() {
        val svc = ring("k-1")
        val n = svc.notif().also { assertEquals(NotificationChannels.CALLS, it.channelId) }
        val sheet = shadowOf(n.fullScreenIntent).savedIntent
        assertEquals(IncomingCallActivity::class.java.name, sheet.component?.className)
        assertEquals("k-1", CallIntentUris.validate(sheet, "fullscreen"))

        call("k-2")
        assertNull("busy", started())
        CallStateMachine.onEnded("k-0")
        svc.get().onStartCommand(Intent().putExtra("call_id", "k-0").putExtra("expires_at", System.currentTimeMillis() + 60_000), 0, 2)
        assertFalse("an ended call's start keeps the ring", shadowOf(svc.get()).isStoppedBySelf)
        idle(31)
        assertTrue(current() == null && ringSvc in stops())
        assertTrue(logged("call.timeout src=ringtone-fgs id=k-1"))
        svc.destroy()
        assertTrue(notifs().isEmpty())
    }

    @Test fun legacyCallRingsAndStaleExpiredOrMalformedPushesAreRefused() {
        val sent = System.currentTimeMillis() - 5_000
        push("type" to "incoming_call", "call_id" to "l-1", "google.sent_time" to "$sent")
        assertEquals("legacy expiry: sent + 45 s", sent + 45_000, started()!!.getLongExtra("expires_at", 0))
        CallStateMachine.resetForTest()
        val exp = "expires_at" to later(60_000)
        for (p in listOf(
            arrayOf("call_id" to "l-2", "google.sent_time" to "${sent - 45_000}"),
            arrayOf("v" to "1", "call_id" to "v-1", "expires_at" to later(-1)),
            arrayOf("v" to "1", "call_id" to "v-2", "expires_at" to "soon"),
            arrayOf("v" to "2", "call_id" to "v-3", exp),
            arrayOf("v" to "1", "call_id" to " ", exp),
        )) {
            push("type" to "incoming_call", *p)
            assertNull(p.contentToString(), started() ?: current())
        }
    }

    @Test fun acceptColdStartsTheShellAndReachesThePageOnceLoaded() {
        val c = launch(ring("k-5").notif().action(ACTION_ACCEPT))
        assertEquals(State.ACCEPTING, state())
        assertTrue(ringSvc in stops())
        c.web.loaded()
        assertTrue(c.web.js.contains("window.aitalkAccept(\"k-5\")"))
        c.web.answer(AcceptDelivery.R_OK)
        assertEquals(State.WEB_OWNED, state())
    }

    @Test fun staleAcceptIsRefusedAndAPageWithoutHandlerIsReloadedOnce() {
        ring("k-6")
        val c = launch().apply { web.loaded() }
        fun accept(id: String) = c.newIntent(Intent(app, MainActivity::class.java)
            .setAction(ACTION_ACCEPT).setData(CallIntentUris.buildUri("accept", id)))
        accept("k-other")
        assertEquals(State.RINGING, state())
        assertFalse(c.web.js.contains("aitalkAccept"))
        accept("k-6")
        c.web.answer(AcceptDelivery.R_NO_HANDLER)
        c.web.loaded()
        assertTrue(logged("page.call why=accept:after-reload"))
        c.web.answer(AcceptDelivery.R_NO_HANDLER)
        assertTrue(logged("ESCALATE-REFUSED id=k-6"))
    }

    @Test fun declineDismissAndCallEndStopTheRingAndTellThePage() {
        val c = launch().apply { web.loaded() }
        decline(ring("k-7").notif().action(ACTION_DECLINE))
        assertTrue(current() == null && ringSvc in stops())
        assertEquals(MainActivity.pageScript("aitalkDecline", "k-7"), c.web.js)

        decline(shadowOf(ring("k-8").notif().deleteIntent).savedIntent)
        assertTrue(current() == null && ringSvc in stops())

        ring("k-9")
        end("v" to "1", "call_id" to "k-9", "reason" to "cancelled")
        assertTrue(current() == null && ringSvc in stops())
        assertEquals(MainActivity.pageScript("onShellCallEnded", "k-9", "end:cancelled"), c.web.js)
    }

    @Test fun onlyAValidEndStopsTheRingAndOnlyAnOverReasonReachesThePage() {
        val c = launch().apply { web.loaded() }
        ring("k-10")
        decline(Intent(ACTION_DECLINE).setData(CallIntentUris.buildUri("accept", "k-10")))
        end("v" to "2", "call_id" to "k-10")
        end("call_id" to "k-other")
        assertTrue(current() == "k-10" && ringSvc !in stops())
        end("v" to "1", "call_id" to "k-10", "reason" to "answered_elsewhere")
        assertTrue(current() == null && ringSvc in stops())
        decline(Intent(ACTION_DECLINE).setData(CallIntentUris.buildUri("decline", "k-10")))
        assertFalse(c.web.js.contains("onShellCallEnded") || c.web.js.contains("aitalkDecline"))
    }

    @Test fun pageCallHoldsSessionServiceAndProximityLockUntilItEnds() {
        fun held() = ShadowPowerManager.getLatestWakeLock()?.isHeld == true
        shell.onCallStart("voice")
        assertTrue(AudioRouter.inCallSession)
        val fgs = started()!!.also { assertEquals(fgsSvc, it.component?.className) }
        val open = shadowOf(Robolectric.buildService(CallForegroundService::class.java, fgs).create().startCommand(0, 1)
            .also { svcs += it }.notif().contentIntent).savedIntent
        assertTrue(open.getBooleanExtra(ActiveCallOverlayController.EXTRA_RETURN_TO_ACTIVE_CALL, false))
        assertTrue("earpiece", held())
        shell.onCallHeartbeat(); shell.setSpeaker(true)
        assertFalse(held())
        val am = shadowOf(app.getSystemService(AudioManager::class.java))
        val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()
        am.setAvailableCommunicationDevices(listOf(headset))
        shell.setSpeaker(false); assertTrue(held())
        am.callOnCommunicationDeviceChangedListeners(headset) // the earpiece write, bound to the headset, echoing back
        (AudioRouter.javaClass.getDeclaredField("foreignExec").apply { isAccessible = true }.get(AudioRouter) as ExecutorService).submit {}.get()
        assertFalse("own write taken as foreign", logged("FOREIGN-WRITE"))
        shell.onCallEnd()
        assertFalse(AudioRouter.inCallSession || held())
        assertTrue(fgsSvc in stops())
    }

    @Test fun pageEndStopsOnlyItsRingingCallAndSilenceEndsTheSession() {
        ring("k-11")
        shell.onCallEnd("k-other")
        assertEquals("k-11", current())
        shell.onCallEnd(" k-11 ")
        assertTrue(current() == null && ringSvc in stops())

        shell.onCallStart("voice")
        idle(20); shell.onCallHeartbeat(); idle(20)
        assertTrue("a heartbeat keeps it", AudioRouter.inCallSession)
        idle(11)
        assertFalse(AudioRouter.inCallSession)
    }

    /** This test's bubbles: the process lifecycle outlives each test's Application, so earlier tests' controllers hear it too. */
    private fun bubbles() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
        .filter { it.context === app }

    @Test fun callBubbleInTheBackgroundReturnsToTheShell() {
        ShadowSettings.setCanDrawOverlays(true)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        val c = launch()
        shell.onCallStart("voice")
        assertTrue("in front", bubbles().isEmpty())
        c.pause().stop()
        idle(1)
        assertEquals(1, bubbles().size)
        drain()
        bubbles()[0].performClick()
        c.newIntent(sh.nextStartedActivity.also { assertEquals(MainActivity::class.java.name, it.component?.className) })
        assertTrue(logged("act.intent return-to-active-call where=onNewIntent active=voice"))
        c.restart().resume()
        assertTrue(bubbles().isEmpty())
    }

    @Test fun overlayPermissionIsAskedOnceDuringACall() {
        ShadowSettings.setCanDrawOverlays(false)
        launch()
        shell.onCallStart("voice")
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        drain()
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(0)
        val i = sh.nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION to "package:${app.packageName}", i.action to i.dataString)
        shell.onCallEnd(); shell.onCallStart("voice")
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }
}

/** Robolectric answers canUseFullScreenIntent() false; a device granting it answers true. */
@Implements(NotificationManager::class)
class FsiGranted : ShadowNotificationManager() {
    @Implementation(minSdk = 34) protected fun canUseFullScreenIntent() = true
}
