/*
 * Runs the app's server-facing work under Robolectric against a local HTTPS StubServer: the update
 * channel and update download, the reconcile after a ring, the meeting-decline relay and the
 * periodic diagnostic upload. setUp gives each test a new server and an empty call state and log,
 * and tearDown stops the server. The work reports through TBLog lines and often runs off the test
 * thread, so most checks wait with ServerFixture.await for text in TBLog.snapshot(). The download
 * helper plays DownloadManager itself, because the shadow only records enqueued requests.
 */
package com.dorrafen.aitalk

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.dorrafen.aitalk.ServerFixture.await
import com.dorrafen.aitalk.stub.StubServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The jobs whose other end is the server (11, 13's reconcile, 19's relay, 25), against the stub. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Replaced in setUp, so each test gets a stub with empty in-memory state.
     */
    private lateinit var server: StubServer

    @Before fun setUp() {
        server = ServerFixture.start()
        CallStateMachine.resetForTest()
        // Checks search the whole log text, so an earlier test's lines could satisfy them.
        TBLog.clear()
    }

    @After fun tearDown() = ServerFixture.stop(server)

    // Job 11
    @Test fun updateChannelIsKeptAndAnythingElseAppliesStable() {
        val shell = AndroidShell(app)
        // The return value is the channel actually applied.
        assertEquals("beta", shell.setUpdateChannel("beta"))
        AppUpdater.primeChannel(app)
        assertEquals("beta", shell.getUpdateChannel())
        assertEquals("beta", AppUpdater.channelForStamp())
        // An unknown channel is answered with "stable" and replaces the stored "beta".
        assertEquals("stable", shell.setUpdateChannel("nightly"))
        assertEquals("stable", shell.getUpdateChannel())
    }

    @Test fun newerUpdateIsVerifiedBySha256AndInstalledOnce() {
        val dm = app.getSystemService(DownloadManager::class.java)
        // Each byte is its index cut to a byte, so the content repeats every 256 bytes.
        val apk = ByteArray(70_000) { it.toByte() }
        // VERSION_CODE + 1 makes the offer newer than this build; the digest is passed in rather
        // than computed, and the test expects that download dropped with no install started.
        server.publishUpdate("stable", BuildConfig.VERSION_CODE + 1, "0.24.0", apk, "00".repeat(32))
        val bad = download(dm)
        assertNull(shadowOf(dm).getRequest(bad))
        assertNull(shadowOf(app).nextStartedActivity)

        // Same channel and version, so this replaces the manifest, now with the digest the stub
        // computes from the bytes.
        server.publishUpdate("stable", BuildConfig.VERSION_CODE + 1, "0.24.0", apk)
        val good = download(dm)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals(dm.getUriForDownloadedFile(good), install.data)
        assertEquals("application/vnd.android.package-archive", install.type)
        // Without this grant the installer could not read the content URI.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The poller and the receiver both learn of it; the loser stands down.
        assertTrue(await { TBLog.snapshot().lines().any { "id=$good " in it && "stands down" in it } })
        // The handler that stands down starts no second install.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /** check() enqueues; the test then plays DownloadManager: fetches with the request's headers, completes, broadcasts. */
    private fun download(dm: DownloadManager): Long {
        AppUpdater.check(app)
        val line = Regex("update.download enqueued id=(\\d+)")
        assertTrue(await { line.findAll(TBLog.snapshot()).count() > 0 })
        // The clear below leaves each call only the lines written since the previous one.
        val id = line.findAll(TBLog.snapshot()).last().groupValues[1].toLong()
        TBLog.clear()
        val req = shadowOf(shadowOf(dm).getRequest(id))
        val c = URL(req.uri.toString()).openConnection() as HttpURLConnection
        // The copied headers carry the session cookie; the stub answers 401 without it.
        req.requestHeaders.forEach { c.setRequestProperty(it.first, it.second) }
        File(req.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(c.inputStream.use { it.readBytes() })
        // Set before the broadcast, so anything that queries the download on receipt sees it
        // succeeded.
        req.status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
        return id
    }

    // Job 13: the doorbell reconcile that follows the ring service start
    private fun ring(cid: String) {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        IncomingCallDispatcher.onIncomingCall(app, cid, "Ann", "7", System.currentTimeMillis() + 60_000, true)
        assertEquals(cid, CallStateMachine.currentCallId())
    }

    @Test fun ringTheServerReportsEndedIsStopped() {
        server.setCallState("c-1", "ended", "cancelled", "caller")
        ring("c-1")
        assertTrue(await { CallStateMachine.currentCallId() == null })
        assertTrue("ring.reconcile STOPPED cid=c-1" in TBLog.snapshot())
        shadowOf(app).nextStartedService
        assertEquals(RingtoneService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun ringIsLeftOnAnyOtherAnswer() {
        server.setCallState("c-2", "ringing", null, "caller")
        ring("c-2")
        assertTrue(await { "cid=c-2 attempt=1 result=RINGING" in TBLog.snapshot() })
        // Runs whatever the reconcile posted, so a scheduled stop would have cleared the call
        // before this check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("c-2", CallStateMachine.currentCallId())
    }

    // Job 19: the notification's Decline on a ringing invite reaches the inviter through the server and the page
    @Test fun meetingDeclineActionIsRelayedToTheServer() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The WebView sits first inside the content view's first child; the relay's script is read
        // from it.
        val web = (main.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as WebView
        // The call id c-1 pushed here must come back in the decline body.
        MeetingRing.onPush(app, "m-1", "Ann", "7", "Room", null, "c-1")
        app.sendBroadcast(Intent(app, MeetingActionReceiver::class.java)
            .setAction(MeetingActionReceiver.ACTION_DECLINE).putExtra(MeetingActionReceiver.EXTRA_UUID, "m-1"))
        assertTrue(await { server.declines().isNotEmpty() })
        val d = JSONObject(server.declines().single())
        assertEquals("m-1", d.getString("meeting_uuid"))
        assertEquals("notif-action", d.getString("src"))
        assertEquals("c-1", d.getString("call_id"))
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("aitalkDecline(\"m-1\")"))
    }

    // Job 25: the heartbeat's upload looks for File(filesDir, "")/tb-current.log, not where TBLog writes (filesDir/tb/)
    @Test fun diagHeartbeatFindsNoLogAndPostsNothing() {
        TBLog.initPersistence(app.filesDir)
        // Advancing the main looper six hours lets the periodic heartbeat fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(6))
        assertTrue(await { "diag.upload" in TBLog.snapshot() })
        assertTrue("diag.upload bytes=0 status=SKIP_no_log reason=periodic" in TBLog.snapshot())
        assertTrue(server.diagPosts().isEmpty())
    }
}
