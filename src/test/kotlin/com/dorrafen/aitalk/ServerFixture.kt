package com.dorrafen.aitalk

import android.os.Looper
import android.webkit.CookieManager
import com.dorrafen.aitalk.stub.StubServer
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the stub server for one test: `aitalk.origin` points at it and the WebView cookie jar holds its session. */
object ServerFixture {
    fun start(files: File = File(RuntimeEnvironment.getApplication().cacheDir, "served").apply { mkdirs() }): StubServer {
        val s = StubServer.start(files)
        System.setProperty("aitalk.origin", s.origin())
        CookieManager.getInstance().setCookie(s.origin(), s.sessionCookie())
        return s
    }

    fun stop(s: StubServer) {
        s.stop()
        System.clearProperty("aitalk.origin")
    }

    /** Runs the main looper until [cond] holds (true) or [ms] pass (false). */
    fun await(ms: Long = 6000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return true
            Thread.sleep(20)
        }
        return false
    }
}
