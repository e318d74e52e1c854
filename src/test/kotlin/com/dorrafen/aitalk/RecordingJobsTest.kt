/*
 * Exercises the call recorder and the recordings shelf against MediaStoreFixture, reaching private
 * CallRecorder and RecordingsBridge methods by reflection with the messages their listeners would
 * pass. row builds rows the way the recorder does, pending first, and rows reads back each name
 * with its pending flag. page sends a JSON request to the bridge and waits for the reply that
 * carries its rid. setUp points aitalk.origin at a local address and clears the log. tearDown
 * finalizes any open recording and clears the recorder's finished ids and the bridge's proxy and
 * lastNet fields, so static state starts empty in the next test.
 */
package com.dorrafen.aitalk

import android.content.*
import android.net.Uri
import android.provider.MediaStore.Video.Media
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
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
import org.robolectric.shadows.ShadowLooper

/** Jobs 21 and 22. [MediaStoreFixture] plays the MediaStore Robolectric lacks; page messages go to the handlers the listeners call. */
@RunWith(RobolectricTestRunner::class)
class RecordingJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cr get() = app.contentResolver
    /**
     * Raw reply strings the bridge posts through reply; page searches them for its rid.
     */
    private val posted = mutableListOf<String>()

    @Before fun setUp() {
        System.setProperty("aitalk.origin", "https://127.0.0.1:9")
        MediaStoreFixture.install()
        TBLog.clear()
    }

    @After fun tearDown() {
        // Any recording a test left open is finalized so the next test does not find it current.
        CallRecorder.currentId()?.let { CallRecorder.finalizeRecording(app, "test", it) }
        (field(CallRecorder, "finishedIds") as MutableSet<*>).clear()
        // Passing null through field sets each bridge field back to null.
        for (f in listOf("proxy", "lastNet")) field(RecordingsBridge, f, null)
        System.clearProperty("aitalk.origin")
    }

    /**
     * The vararg tells a set to null apart from no set at all; when a value is given it is written
     * first, and the current value is always returned.
     */
    private fun field(o: Any, name: String, vararg set: Any?): Any? =
        o.javaClass.getDeclaredField(name).run { isAccessible = true; if (set.isNotEmpty()) set(o, set[0]); get(o) }
    private fun logged(s: String) = s in TBLog.snapshot()
    /**
     * Polls for up to 5 s, pumping the main looper between tries; check throws
     * IllegalStateException on timeout.
     */
    private fun eventually(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!what()) { check(System.currentTimeMillis() < end); ShadowLooper.idleMainLooper(); Thread.sleep(20) }
    }

    /** A row with beginFor's values, filled (not by descriptor: its close fails here), then published. */
    private fun row(name: String, size: Int, pending: Boolean = false, dir: String = "Movies/AiTalk"): Uri {
        val u = cr.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply { put(Media.DISPLAY_NAME, name)
            // The row starts pending and with its size already set, before any bytes exist.
            put(Media.MIME_TYPE, "video/mp4"); put(Media.RELATIVE_PATH, dir); put(Media.IS_PENDING, 1); put(Media.SIZE, size) })!!
        MediaStoreFixture.file(ContentUris.parseId(u)).writeBytes(ByteArray(size))
        // Publishing is an update of IS_PENDING to 0 on the row's own URI.
        if (!pending) cr.update(u, ContentValues().apply { put(Media.IS_PENDING, 0) }, null, null)
        return u
    }
    /**
     * Pairs of display name and pending flag for every row in the fixture table.
     */
    private fun rows() = cr.query(Media.EXTERNAL_CONTENT_URI, arrayOf(Media.DISPLAY_NAME, Media.IS_PENDING), null, null, null)!!
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) to c.getInt(1) else null }.toList() }

    /**
     * Invokes the first private CallRecorder method with this name, passing the arguments through.
     */
    private fun rec(name: String, vararg args: Any?): Any? =
        CallRecorder.javaClass.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(CallRecorder, *args)
    /** A binary message `[idLen][id][audio]`, as installSink's listener handles it. */
    private fun binary(id: String) = (rec("splitHeader", byteArrayOf(id.length.toByte()) + id.toByteArray() + ByteArray(64)) as Pair<*, *>?)
        ?.let { rec("appendBytes", app, it.first, it.second) }
    /** A text message: its prefixes are hidden (`""`), so each takes the first branch, a base64 chunk. */
    private fun text(s: String) { val p = s.substring(2).split(":", limit = 2); rec("appendChunk", app, p[0], p[1]) }

    @Test fun pageRecordingOpensAPendingRowAndTheCallEndRemovesIt() {
        // A pending row left from an earlier call, which the sweep should find.
        row("AiTalk-a", 5000, pending = true)
        val act = Robolectric.buildActivity(MainActivity::class.java).setup()
        eventually { logged("rec.sweep FAILED") } // its first column is hidden (""): the orphan stays
        // The first audio for r1 opens a new pending row next to the orphan.
        binary("r1")
        assertEquals(listOf("AiTalk-a" to 1, "AiTalk-" to 1), rows()) // SimpleDateFormat("") leaves no stamp
        eventually { logged("rec.chunk FAILED id=r1") } // openOutputStream(uri, ""): the store refuses the mode
        // r2 arrives while r1 is still open.
        binary("r2")
        assertTrue(logged("rec.chunk DROPPED id=r2 open=r1"))
        CallRecorder.sweepOrphans(app) // as a MainActivity made mid-call would
        assertTrue(logged("rec.sweep SKIPPED"))
        text("e:r1:hangup") // an end marker, taken as a chunk: still open
        assertTrue(CallRecorder.isRecording)
        // A hangup does not finalize at once; the recording waits out a grace period.
        ActiveCallOverlayController.notifyCallStateChanged("hangup")
        assertTrue(logged("rec.finalize DEFERRED why=call-inactive:hangup"))
        eventually { logged("DELETED — no media") } // after the grace: no byte counted
        assertTrue(logged("GRACE-EXPIRED id=r1") && rows().size == 1)
        binary("r1") // a finished id never reopens
        assertFalse(CallRecorder.isRecording)
        act.destroy()
    }

    private val reply = object : JavaScriptReplyProxy() {
        override fun postMessage(m: String) { posted += m }
        override fun postMessage(b: ByteArray) {}
    }
    /** A page request as RecordingsBridge's listener handles it; the result, or null when unanswered. */
    private fun page(req: String): Any? {
        // A request without a rid gets -1, which means no reply is awaited.
        val rid = JSONObject(req).optInt("rid", -1)
        RecordingsBridge.javaClass.getDeclaredMethod("handle", Context::class.java, WebMessageCompat::class.java, JavaScriptReplyProxy::class.java)
            .apply { isAccessible = true }.invoke(RecordingsBridge, app, WebMessageCompat(req), reply)
        fun answer() = posted.map { JSONObject(it) }.firstOrNull { rid >= 0 && it.optInt("rid", -1) == rid }
        // Without a rid the main looper is pumped once; otherwise the method waits until the reply
        // appears.
        if (rid < 0) ShadowLooper.idleMainLooper() else eventually { answer() != null }
        return answer()?.get("result")
    }
    /**
     * Each answered action adds one reply, so the next gets a new rid: 9, then 10, and so on.
     */
    private fun action(name: String, a: String) = page("""{"op":"action","rid":${posted.size + 9},"name":"$name","action":"$a"}""")

    @Test fun shelfListsOwnedRecordingsAndAnswersStateAndCaps() {
        // Only Ann-1 should be listed: tiny.mp4 is 10 bytes, Bob is still pending and x.mp4 lies
        // outside Movies/AiTalk.
        row("Ann-1.mp4", 5000); row("tiny.mp4", 10); row("Bob.mp4", 5000, pending = true); row("x.mp4", 5000, dir = "Movies/Other")
        // mtime is 0 because the row never had date_modified set, and favId is null because
        // nothing was uploaded.
        assertEquals("""[{"name":"Ann-1.mp4","bytes":5000,"mtime":0,"favId":null}]""", page("""{"op":"list","rid":1}""").toString())
        val state = page("""{"op":"state","rid":2}""") as JSONObject
        assertTrue(state.has("state") && state.isNull("lastUpload"))
        assertEquals(RecordingsBridge.caps().toString(), page("""{"op":"caps","rid":3}""").toString())
        // An unknown op is answered with "error".
        assertEquals("error", page("""{"op":"rename","rid":4}"""))
        // With no rid, no reply is posted and page returns null.
        assertNull(page("""{"op":"caps"}"""))
    }

    @Test fun shelfPlaysSharesAndDeletesOwnedRecordings() {
        val u = row("Ann-1.mp4", 5000)
        // play opens RecordingPlayerActivity on the row's own URI.
        assertEquals("dispatched", action("Ann-1.mp4", "play"))
        val play = shadowOf(app).nextStartedActivity
        assertEquals(listOf(RecordingPlayerActivity::class.java.name, u), listOf(play.component?.className, play.data))
        assertEquals("dispatched", action("Ann-1.mp4", "share"))
        // share starts a chooser whose EXTRA_INTENT carries the row URI as EXTRA_STREAM.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(u, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertEquals("ok", action("Ann-1.mp4", "delete"))
        assertTrue(rows().isEmpty())
        // After the delete the name no longer resolves, so play answers "error".
        assertEquals("error", action("Ann-1.mp4", "play"))
    }

    @Test fun recRouteServesOwnedClipsThroughMainActivity() {
        // The space in "Ann 1.mp4" is sent URL-encoded as %20; empty.mp4 has 0 bytes.
        row("Ann 1.mp4", 5000); row("empty.mp4", 0)
        val act = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The activity's WebView sits in its private web field.
        val w = field(act.get(), "web") as WebView
        // Calls the WebView client's interceptor directly with a GET, adding a Range header when
        // one is given.
        fun get(url: String, range: String? = null) = shadowOf(w).webViewClient.shouldInterceptRequest(w, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = false; override fun isRedirect() = false
            override fun hasGesture() = false; override fun getMethod() = "GET"
            override fun getRequestHeaders() = range?.let { mapOf("Range" to it) } ?: mapOf()
        })
        val origin = MainActivity.appOrigin()
        val r = get("$origin/__rec/Ann%201.mp4?t=3")!!
        assertTrue(r.statusCode == 200 && r.mimeType == "video/mp4" && r.responseHeaders["Content-Length"] == "5000")
        assertEquals(5000, r.data.readBytes().size)
        val part = get("$origin/__rec/Ann%201.mp4?t=3", "bytes=100-")!! // a seek: the rest of the clip
        // bytes=100- on a 5000-byte clip answers 206 with bytes 100-4999/5000, which is 4900
        // bytes.
        assertEquals(listOf("206", "bytes 100-4999/5000", "4900"), listOf("${part.statusCode}", part.responseHeaders["Content-Range"], part.responseHeaders["Content-Length"]))
        assertEquals(4900, part.data.readBytes().size)
        assertEquals(404, get("$origin/__rec/none.mp4")!!.statusCode)
        // A clip with no bytes is answered as not found.
        assertEquals(404, get("$origin/__rec/empty.mp4")!!.statusCode)
        // Other origins are not intercepted: null lets the WebView load them itself.
        assertNull(get("https://other.example/__rec/Ann%201.mp4"))
        act.destroy()
    }
}

