package com.dorrafen.aitalk

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import org.json.JSONObject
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** Jobs 1-8 and 10: launch, the page's shell bridge, downloads, share-in and the diagnostic. */
@RunWith(RobolectricTestRunner::class)
class ShellJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use builds a new AndroidShell; what the tests observe is kept elsewhere,
     * such as LocaleStash, ShellState or the system services.
     */
    private val shell get() = AndroidShell(app)

    @Before fun setUp() {
        // Set before any launch; the launch test expects the page at exactly this origin plus a
        // trailing slash.
        System.setProperty("aitalk.origin", "https://127.0.0.1:9")
        TBLog.clear()
    }

    @After fun tearDown() {
        System.clearProperty("aitalk.origin")
        // Also clears a payload left by a share-in launch that failed before its own clear.
        SharedPayload.clear()
    }

    private fun launch(i: Intent = Intent(Intent.ACTION_MAIN)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, i).setup().get()

    /**
     * MainActivity's root is a FrameLayout whose first child is the WebView; the share-out test
     * finds its progress strip beside it.
     */
    private fun MainActivity.page(): WebView =
        (findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as FrameLayout).getChildAt(0) as WebView

    /**
     * Robolectric's WebView never finishes a load itself, so the client's callback is invoked
     * directly with the current URL.
     */
    private fun WebView.finishLoad() = shadowOf(this).webViewClient.onPageFinished(this, url)

    @Test fun launchLoadsThePageWithItsBridgesAndPersistsTheLog() {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
        val web = launch(launcher).page()
        assertEquals("https://127.0.0.1:9/", web.url)
        for (name in listOf("AndroidShell", "DeviceKeyBridge", "ConferenceBridge"))
            assertNotNull(name, shadowOf(web).getJavascriptInterface(name))
        val nm = app.getSystemService(NotificationManager::class.java)
        for (ch in listOf(NotificationChannels.CALLS, NotificationChannels.MESSAGES, NotificationChannels.MEETING))
            assertNotNull(ch, nm.getNotificationChannel(ch))
        assertEquals("stable", AppUpdater.channelForStamp())
        assertNotNull(ActiveCallOverlayController.instance)
        // flushBlocking is called so the load line is on disk before the files are read.
        TBLog.flushBlocking()
        assertTrue(TBLog.persistedFiles().any { it.readText().contains("act.load url=https://127.0.0.1:9/") })
    }

    @Test fun languageIsStoredAndScreensBuiltAfterUseIt() {
        assertTrue(shell.let { it.onLanguageChanged("de"); LocaleStash.get(app) == "de" })
        // A value with a quote and markup is refused, leaving the stored "de" in place.
        shell.onLanguageChanged("de\"><script>")
        assertEquals("de", LocaleStash.get(app))
        assertEquals("de", launch().resources.configuration.locales[0].language)
    }

    @Test fun pushTokenReachesThePageAndLogoutClearsIt() {
        val web = launch().page()
        // The page is marked loaded before the token arrives; the test then expects the token
        // handed to it by script.
        web.finishLoad()
        // A new push token is delivered through the messaging service's onNewToken, as Firebase
        // would.
        Robolectric.buildService(AiTalkFirebaseMessagingService::class.java).create().get().onNewToken("tok-1")
        assertEquals("tok-1", shell.getFcmToken())
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("onShellFcmToken"))
        CallStateMachine.tryEnterRinging("c1", System.currentTimeMillis() + 30_000)
        shell.onLogout()
        // Logout leaves an empty token, not null, and ends the ring entered above.
        assertEquals("", shell.getFcmToken())
        assertNull(CallStateMachine.currentCallId())
    }

    @Test fun shellReportsItsBuildAndFlushesCookiesOnLogin() {
        assertEquals(BuildConfig.VERSION_NAME, shell.getShellVersion())
        assertEquals(BuildConfig.VERSION_CODE, DeviceKeyBridge().getShellVersionCode())
        assertEquals(35, shell.getSdkInt())
        DeviceKeyBridge().onLoginSuccess()
        assertTrue(TBLog.snapshot().contains("cookie.flush where=onLoginSuccess"))
    }

    @Test fun clipboardTakesTextAndRefusesEmpty() {
        assertTrue(shell.copyToClipboard("hello"))
        assertEquals("hello", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertFalse(shell.copyToClipboard(""))
    }

    @Test fun settingsShortcutsReportStateAndOpenTheRightScreen() {
        assertEquals(app.getSystemService(NotificationManager::class.java).canUseFullScreenIntent(), shell.canUseFullScreenIntent())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(shell.isNotificationPermissionGranted())
        assertFalse(shell.isIgnoringBatteryOptimizations())
        // Each settings action paired with the bridge method that should open it.
        val expected = listOf(
            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT to { shell.openFullScreenIntentSettings() },
            Settings.ACTION_APP_NOTIFICATION_SETTINGS to { shell.openAppNotificationSettings() },
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS to { shell.openBatteryOptimizationSettings() },
        )
        for ((action, open) in expected) {
            // The action names the failing pair; each opener must return true and start that
            // screen next.
            assertTrue(action, open())
            assertEquals(action, shadowOf(app).nextStartedActivity.action)
        }
    }

    /** Robolectric's DownloadManager cursor has no media type column; the finished download reports its request's. */
    @Implements(DownloadManager::class)
    class FinishedDownloads : ShadowDownloadManager() {
        /**
         * Looks up the recorded request by id and returns the MIME type set on it, or null if none
         * was set.
         */
        @Implementation protected fun getMimeTypeForDownloadedFile(id: Long): String? =
            shadowOf(getRequest(id)).mimeType?.toString()
    }

    @Config(shadows = [FinishedDownloads::class])
    @Test fun downloadIsNamedEnqueuedOnceAndOpenedWhenDone() {
        val web = launch().page()
        // The origin's cookie is set before the download so the enqueued request carries it.
        CookieManager.getInstance().setCookie("https://127.0.0.1:9", "sid=1")
        val url = "https://127.0.0.1:9/files/report.pdf?x=1"
        val dm = app.getSystemService(DownloadManager::class.java)
        // Args: URL, user agent, no content disposition, MIME type and length; the file is then
        // known by the URL path's last segment, without the query.
        shadowOf(web).downloadListener.onDownloadStart(url, "ua", null, "application/pdf", 10)
        val id = ShellState.downloadId("report.pdf")!!
        // With the request marked running, a repeated start is expected to enqueue nothing, so
        // requestCount stays 1.
        shadowOf(shadowOf(dm).getRequest(id)).status = DownloadManager.STATUS_RUNNING
        shadowOf(web).downloadListener.onDownloadStart(url, "ua", null, "application/pdf", 10)
        assertEquals(1, shadowOf(dm).requestCount)
        assertTrue(shadowOf(shadowOf(dm).getRequest(id)).requestHeaders.any { it.second == "sid=1" })
        // A download still running cannot be opened; once successful it opens with ACTION_VIEW.
        assertFalse(shell.openDownloadedFile("report.pdf"))
        shadowOf(shadowOf(dm).getRequest(id)).status = DownloadManager.STATUS_SUCCESSFUL
        assertTrue(shell.openDownloadedFile("report.pdf"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        assertTrue(shell.openDownloads())
    }

    @Test fun sharedFilesAreDescribedToThePageAndServedByIndex() {
        val f = File(app.cacheDir, "in.txt").apply { writeText("shared!") }
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f))
        val web = launch(send).page()
        val payload = JSONObject(shell.getSharedPayload())
        assertTrue(payload.getBoolean("hasPayload"))
        val url = payload.getJSONArray("files").getJSONObject(0).getString("url")
        // Files are addressed by their index under /__shell_share__/ on the page's origin: the
        // first is 0.
        assertEquals("https://127.0.0.1:9/__shell_share__/0", url)
        val req = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val served = shadowOf(web).webViewClient.shouldInterceptRequest(web, req)!!
        assertEquals("shared!", served.data.bufferedReader().readText())
        shell.clearSharedPayload()
        assertFalse(JSONObject(shell.getSharedPayload()).getBoolean("hasPayload"))
    }

    @Test fun diagnosticShowsTheLogWithCopy() {
        // An activity is launched first, then showShellDiagnostic is expected to open a dialog
        // holding the log.
        launch()
        TBLog.log("diag.marker")
        assertTrue(shell.showShellDiagnostic())
        // Idles the main looper so any work the call posted has run before the dialog is looked
        // up.
        ShadowLooper.idleMainLooper()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val copied = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(copied.contains("diag.marker"))
    }

    @Test fun shareOutFetchesTheSameOriginFileThenOpensTheChooser() {
        // The stub serves this folder; doc.txt's 200,000 bytes are later matched by the copy's
        // length.
        val served = File(app.cacheDir, "served").apply { mkdirs() }
        File(served, "doc.txt").writeText("x".repeat(200_000))
        val server = ServerFixture.start(served)
        try {
            val a = launch()
            val web = a.page()
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "share.target"; name = "T"; applicationInfo = ApplicationInfo() } })
            // Malformed JSON is refused; a URL on another host is refused too, and the page is
            // told R_NOT_SAME_ORIGIN.
            assertFalse(shell.shareFileV2("{not json"))
            assertFalse(shell.shareFileV2("""{"id":"o1","url":"https://elsewhere.example/doc.txt"}"""))
            assertTrue(shadowOf(web).lastEvaluatedJavascript.contains(ShareOut.R_NOT_SAME_ORIGIN))
            // Same origin as the stub, with the id s1 that the result log line names.
            val json = JSONObject().put("id", "s1").put("url", server.origin() + "/doc.txt")
                .put("mime", "text/plain").put("name", "doc.txt").toString()
            assertTrue(shell.shareFileV2(json))
            val root = web.parent as FrameLayout
            // Exactly one TextView sits beside the WebView: the progress strip, showing the
            // share_prep_title text while the file is fetched.
            val strip = (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<TextView>().single()
            assertTrue(strip.text.startsWith(app.getString(R.string.share_prep_title)))
            // Waits for the share to finish; the chooser is only read after.
            assertTrue(ServerFixture.await { TBLog.snapshot().contains("share.out result id=s1 status=shared") })
            val chooser = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION")
            val stream = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertEquals("com.dorrafen.aitalk.fileprovider", stream.authority)
            // The whole file was copied into cache/share under its name.
            assertEquals(200_000L, File(app.cacheDir, "share/doc.txt").length())
            assertEquals(android.view.View.GONE, strip.visibility)
            assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("aitalk-share-result"))
        } finally {
            ServerFixture.stop(server)
        }
    }
}
