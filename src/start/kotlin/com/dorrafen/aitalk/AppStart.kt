package com.dorrafen.aitalk

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.CookieManager
import androidx.startup.InitializationProvider
import com.dorrafen.aitalk.stub.StubServer
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The start (not a test): runs the app in its host. Robolectric creates AiTalkApplication from the
 * manifest and launches the launcher activity; the app's origin points at the stub server in stubs/.
 * Prints what the app logged and writes a screenshot to target/aitalk-start.png.
 *
 * Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    companion object {
        private lateinit var server: StubServer

        /** Before the Application is created, so its first lines already see the stub's origin. */
        @BeforeClass @JvmStatic
        fun startServer() {
            server = StubServer.start(File(System.getProperty("java.io.tmpdir"), "aitalk-served").apply { mkdirs() })
            System.setProperty("aitalk.origin", server.origin())
        }
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        CookieManager.getInstance().setCookie(server.origin(), server.sessionCookie())
        try {
            // The manifest's startup provider, which Robolectric does not create: it attaches the process lifecycle.
            Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
            ShadowLooper.idleMainLooper()
            TBLog.flushBlocking()
            println("==== AiTalk started: ${activity.javaClass.name} origin=${MainActivity.appOrigin()}")
            println(TBLog.snapshot())
            val decor = activity.window.decorView
            val bmp = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bmp))
            val out = File(System.getProperty("user.dir"), "target/aitalk-start.png")
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("==== screenshot: ${out.absolutePath}")
        } finally {
            server.stop()
            System.clearProperty("aitalk.origin")
        }
    }
}
