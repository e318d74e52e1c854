/*
 * Drives favorite uploads end to end against a stub server under Robolectric. Each test records a
 * published MediaStore row of random bytes, sends "favorite" through the bridge's private handle
 * method, then runs the FavoriteUploadService the app queued and waits for the page message marked
 * why=terminal. Replies land in a list through a fake JavaScriptReplyProxy, and await polls that
 * list while pumping the main looper. onRead wraps the recording's stream so a test can drop
 * Wi-Fi, truncate the server copy or cancel at a chosen byte on the upload thread. setUp resets
 * the shared upload state and the watcher's started flag, then toggles Wi-Fi.
 */
package com.dorrafen.aitalk

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities as NC
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns as Col
import com.dorrafen.aitalk.FavoriteUploader.CHUNK
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import com.dorrafen.aitalk.stub.StubServer
import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Job 23: RecordingsBridge "favorite" / "cancel-upload" and Wi-Fi changes, against the stub. */
@RunWith(RobolectricTestRunner::class)
class FavoriteUploadTest {
    /**
     * The display name of every test's row; pageAction sends it, and stub.favorite and favIdFor
     * look the upload up by it.
     */
    private val name = "call-1.mp4"
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var stub: StubServer
    private lateinit var uri: Uri
    private lateinit var data: ByteArray
    /**
     * Counter behind pageAction's rid, so each request's reply can be told apart from the others
     * in page.
     */
    private var rids = 0
    /**
     * A copy-on-write list lets await scan and remove entries while the proxy appends, possibly
     * from another thread.
     */
    private val page = CopyOnWriteArrayList<JSONObject>()
    /**
     * Parses every string reply into JSON and appends it to page; binary replies are dropped.
     */
    private val proxy = object : JavaScriptReplyProxy() {
        override fun postMessage(m: String) { page += JSONObject(m) }
        override fun postMessage(b: ByteArray) {}
    }

    @Before fun setUp() {
        stub = ServerFixture.start()
        MediaStoreFixture.install()
        FavoriteUploadState.clear()
        FavoriteUploader.resetQuotaForTest()
        // The flag is static and private, so reflection resets it to false; startWatching then
        // runs its setup again in this test.
        FavoriteUploader::class.java.getDeclaredField("started").apply { isAccessible = true }.setBoolean(null, false)
        FavoriteUploader.startWatching(app)
        // Off then on sends the watcher a lost network and then a validated, unmetered Wi-Fi
        // network, so each test starts on Wi-Fi.
        wifi(false); wifi(true)
    }

    @After fun tearDown() { ServerFixture.stop(stub); FavoriteUploadState.clear() }

    /** A recording as CallRecorder leaves it: a published row under Movies/AiTalk. */
    private fun record(size: Long = CHUNK + 5000) {
        // The row goes into the MediaStoreFixture provider with IS_PENDING 0, so it is already
        // published.
        uri = app.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(Col.DISPLAY_NAME, name); put(Col.MIME_TYPE, "video/mp4")
            put(Col.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/AiTalk"); put(Col.IS_PENDING, 0)
        })!!
        // Seeding with the size makes the bytes the same on every run; the default CHUNK + 5000
        // puts the last 5000 bytes in a second chunk.
        data = Random(size).nextBytes(size.toInt())
        MediaStoreFixture.file(ContentUris.parseId(uri)).writeBytes(data)
    }

    /** Runs [act] once, on the upload thread, when the upload has read past byte [pos]. */
    private fun onRead(pos: Long, act: () -> Unit) {
        val fired = AtomicBoolean()
        // The shadow resolver calls this supplier on every open of uri, so each reopen gets a
        // fresh stream, while the shared fired flag keeps act to one run.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) {
            object : FilterInputStream(ByteArrayInputStream(data)) {
                override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, len).also {
                    // data.size - available() is the count read so far; with pos = CHUNK + 1 this
                    // fires on the first read that goes past the first chunk.
                    if (data.size - available() >= pos && fired.compareAndSet(false, true)) act()
                }
            }
        }
    }

    private fun wifi(on: Boolean) {
        // single() throws unless the connectivity shadow holds one registered callback.
        val cb = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        // The same network id is used every time, so a loss and a later return refer to one
        // network.
        val net = ShadowNetwork.newInstance(1)
        // Off is only onLost; no capabilities are sent.
        if (!on) return cb.onLost(net)
        // On sends capabilities with the Wi-Fi transport plus the not-metered and validated
        // capabilities.
        cb.onCapabilitiesChanged(net, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).run {
            addTransportType(NC.TRANSPORT_WIFI); addCapability(NC.NET_CAPABILITY_NOT_METERED); addCapability(NC.NET_CAPABILITY_VALIDATED) } })
    }

    /** The page's aitalkRecordingAction(name, action), into the bridge's listener. */
    private fun pageAction(action: String): String {
        val rid = ++rids
        val msg = JSONObject().put("rid", rid).put("op", "action").put("name", name).put("action", action)
        // handle is private, so it is reached by reflection and given the JSON the page would
        // post, with proxy as the reply channel.
        RecordingsBridge::class.java.getDeclaredMethod("handle", Context::class.java, WebMessageCompat::class.java, JavaScriptReplyProxy::class.java)
            .apply { isAccessible = true }.invoke(RecordingsBridge, app, WebMessageCompat(msg.toString()), proxy)
        // Returns the result field of the reply that carries this request's rid.
        return await { it.optInt("rid") == rid }.getString("result")
    }

    /** Takes the first message to the page that [match]es. */
    private fun await(match: (JSONObject) -> Boolean): JSONObject {
        // Waits up to 30 s, pumping the main looper; on timeout the failure message is the last
        // 999 characters of the log.
        assertTrue(TBLog.snapshot().takeLast(999), ServerFixture.await(30_000) { page.any(match) })
        // The match is removed, so a second await with the same test in one case (drive called
        // twice) finds the next message.
        return page.first(match).also { page.remove(it) }
    }

    /**
     * The bridge first answers "pending"; the outcome arrives later as the terminal message.
     */
    private fun favorite(): JSONObject { assertEquals("pending", pageAction("favorite")); return drive() }

    /** Drives the service start the app asked for; returns the result pushed to the page. */
    private fun drive(): JSONObject {
        // nextStartedService pops the intent the app started, and the service runs with flags 0
        // and start id 1; the !! throws if none was queued.
        Robolectric.buildService(FavoriteUploadService::class.java, shadowOf(app).nextStartedService!!).create().startCommand(0, 1)
        return await { it.optString("why") == "terminal" }
    }

    @Test fun favoriteUploadsInChunksAndResyncs() {
        record()
        // The server keeps 1000 bytes of chunk 1: the next PUT is chunk_aborted.
        onRead(CHUNK + 1) { stub.truncateFavUpload(FavoriteUploadState.pending()!!.uploadId, 1000) }
        val done = favorite()
        assertEquals("done", done.getString("state"))
        // A 100 percent progress message must have been posted before the terminal one.
        assertTrue(page.any { it.optString("state") == "uploading" && it.optInt("pct") == 100 })
        // The server copy matches the recording byte for byte despite the truncation.
        assertArrayEquals(data, stub.favorite(name))
        assertEquals(done.getString("favId"), FavoriteUploader.favIdFor(app, name))
    }

    @Test fun wifiLossPausesAndWifiReturnResumes() {
        record()
        // Wi-Fi drops once CHUNK bytes have been read, that is, after the whole first chunk.
        onRead(CHUNK) { wifi(false) }
        assertEquals("paused", favorite().getString("state"))
        val id = FavoriteUploadState.pending()!!.uploadId
        wifi(true) // the watcher calls wifiReturned
        assertEquals("done", drive().getString("state"))
        // The resumed run keeps the paused uploadId and restarts at byte CHUNK.
        assertTrue(TBLog.snapshot().contains("fav.upload RESUME uploadId=$id from=$CHUNK"))
        assertArrayEquals(data, stub.favorite(name))
    }

    @Test fun cancelStopsTheRunningUpload() {
        record()
        // The cancel is sent from the upload thread mid-upload, and the bridge answers it directly
        // with "cancelled".
        onRead(CHUNK) { assertEquals("cancelled", RecordingsBridge.action(app, name, "cancel-upload")) }
        assertEquals("cancelled", favorite().getString("state"))
        // A cancelled upload leaves nothing on the server and no pending state behind.
        assertNull(stub.favorite(name))
        assertNull(FavoriteUploadState.pending())
    }

    @Test fun refusedAsTooLargeOrQuotaFull() {
        record(5000)
        // The limit is one byte below the 5000-byte recording, so the upload is refused as too
        // large.
        stub.setFavMaxBytes(4999)
        assertEquals("too-large", favorite().getString("state"))
        // The recording now fits the size limit, but 5000 bytes exceeds the 1000-byte quota.
        stub.setFavMaxBytes(5000); stub.setFavQuota(1000)
        assertEquals("rec.quota_full", favorite().getString("stringKey"))
        assertEquals("quota-full", pageAction("favorite")) // noted: refused locally
    }
}
