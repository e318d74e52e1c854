package com.dorrafen.aitalk

import android.content.BroadcastReceiver
import android.content.Context
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Tells the server that this user declined a meeting invite, so the inviter learns of it even
 * when no page is live to do so.
 */
object MeetingDecline {

    private const val PATH = "/api/meeting/decline"

    /**
     * On a background thread, POSTs `{call_id, meeting_uuid, src}` to the app origin with the
     * WebView's cookie and logs the status. [pending] (the receiver's goAsync result, may be
     * null) is finished on every path.
     */
    fun notifyInviter(ctx: Context, callId: String?, uuid: String, src: String, pending: BroadcastReceiver.PendingResult?) {
        Thread({
            var conn: HttpURLConnection? = null
            try {
                val origin = MainActivity.appOrigin()
                val body = JSONObject()
                    .put("call_id", callId ?: JSONObject.NULL)
                    .put("meeting_uuid", uuid)
                    .put("src", src)
                    .toString()
                conn = (URL(origin + PATH).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000
                    readTimeout = 8000
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    CookieManager.getInstance().getCookie(origin)?.takeIf { it.isNotEmpty() }
                        ?.let { setRequestProperty("Cookie", it) }
                }
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                TBLog.log("meeting.decline.notify status=${conn.responseCode} meeting_uuid=$uuid call_id=${callId ?: "-"} src=$src")
            } catch (e: Throwable) {
                TBLog.log("meeting.decline.notify FAILED meeting_uuid=$uuid cls=${e.javaClass.simpleName}")
            } finally {
                try { conn?.disconnect() } catch (_: Throwable) {}
                // Ends the broadcast's async window whatever happened above.
                pending?.finish()
            }
        }, "meeting-decline").start()
    }
}
