/*
 * Checks small helpers one by one under Robolectric: call intent URIs, the proximity wake lock,
 * the overlay bubble, the meeting service's running flag and the full-screen-intent settings
 * shortcut. After each test, reset releases any proximity lock and sets AudioRouter.isSpeaker back
 * to true, since neither belongs to the test instance.
 */
package com.dorrafen.aitalk

import android.content.Intent
import android.provider.Settings
import android.view.WindowManager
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class UtilPartsTest {
    private val app = RuntimeEnvironment.getApplication()

    @After fun reset() {
        ProximityLock.onCallEnd("test")
        AudioRouter.isSpeaker = true
    }

    @Test fun callUriRoundTripAndRejections() {
        // Builds an intent for op and id; the call_id extra defaults to the id, and null leaves it
        // out.
        fun intent(op: String, id: String, extra: String? = id) =
            Intent().setData(CallIntentUris.buildUri(op, id)).apply { extra?.let { putExtra("call_id", it) } }
        assertEquals("c-1", CallIntentUris.validate(intent("decline", "c-1"), "decline"))
        // A missing extra is still accepted, by the URI's id alone.
        assertEquals("c-1", CallIntentUris.validate(intent("decline", "c-1", extra = null), "decline"))
        assertNull(CallIntentUris.validate(intent("accept", "c-1"), "decline"))
        assertNull(CallIntentUris.validate(intent("decline", "c-1", extra = "c-2"), "decline"))
        assertNull(CallIntentUris.validate(intent("decline", "x".repeat(129)), "decline"))
        // Without a data URI, the extra alone is not enough.
        assertNull(CallIntentUris.validate(Intent().putExtra("call_id", "c-1"), "decline"))
    }

    @Test fun proximityLockOnlyForEarpieceNonVideo() {
        // Held means the most recently created wake lock is still held.
        fun held() = ShadowPowerManager.getLatestWakeLock()?.isHeld == true
        AudioRouter.isSpeaker = false
        // A video call takes no lock even on the earpiece.
        ProximityLock.onCallStart(app, "video1v1")
        assertFalse(held())
        ProximityLock.onCallStart(app, "voice")
        assertTrue(held())
        // Switching to speaker releases the lock and switching back takes it again.
        ProximityLock.onSpeakerChanged(app, true)
        assertFalse(held())
        ProximityLock.onSpeakerChanged(app, false)
        assertTrue(held())
        ProximityLock.onCallEnd("hangup")
        assertFalse(held())
    }

    @Test fun bubbleNeedsOverlayPermission() {
        var taps = 0
        val bubble = FloatingCallOverlayManager(app) { taps++ }
        // The window manager's shadow lists the views added to it.
        val wm = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        ShadowSettings.setCanDrawOverlays(false)
        bubble.show()
        assertEquals(0, wm.views.size)
        ShadowSettings.setCanDrawOverlays(true)
        bubble.show(); bubble.show()
        assertEquals(1, wm.views.size)
        wm.views[0].performClick()
        assertEquals(1, taps)
        // A repeated hide removes nothing more and does not throw.
        bubble.hide("test"); bubble.hide("test")
        assertEquals(0, wm.views.size)
    }

    @Test fun meetingServiceRunningFromCreateToDestroy() {
        val svc = Robolectric.buildService(MeetingForegroundService::class.java).create()
        // isRunning is already true after onCreate, before any start command.
        assertTrue(MeetingForegroundService.isRunning())
        assertEquals("conference", ActiveCallRegistry.describe())
        svc.startCommand(0, 1)
        // The start command puts the service in the foreground with its notification.
        assertTrue(shadowOf(svc.get()).isLastForegroundNotificationAttached)
        svc.destroy()
        assertFalse(MeetingForegroundService.isRunning())
    }

    @Test fun fullScreenIntentSettingsForThisPackage() {
        assertTrue(FullScreenIntentPrompt.openSettings(app, "test"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, started.action)
        // The settings screen is opened for this package through a package: URI.
        assertEquals("package:${app.packageName}", started.dataString)
    }
}
