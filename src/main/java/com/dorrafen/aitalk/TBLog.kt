package com.dorrafen.aitalk

import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.webkit.WebView
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * TB — the app's diagnostic log.
 *
 * One append-only, never-blocking trace that the critical paths call
 * unconditionally, readable as text for copy/share.
 *
 * Design:
 *  - In-memory ring (4000 lines). This is what [snapshot] returns. It is NOT disk.
 *  - Optionally persisted to files (4 MB cap, last 3 rotations). Writes happen
 *    asynchronously on a single daemon thread — `log()` never touches disk.
 *  - The file sink stays off until [initPersistence] is called. Until then
 *    `log()` costs exactly ring-append + one info line.
 *
 * Every line carries `t=<uptime>ms` on the PROCESS clock. Key lines also carry
 * `a=<ms>`, relative to the activity start, via [sinceActivity]/[a];
 * [markActivityCreate] + [logActivityEpoch] stamp that origin.
 */
object TBLog {

    private const val TAG = "AiTalkShell"
    private const val RING_MAX = 4000
    private const val FILE_MAX_BYTES = 4 * 1024 * 1024
    private const val KEEP_FILES = 3

    // Origin of every t= value; taken once, at process start.
    private val bootT0 = SystemClock.elapsedRealtime()

    // Origin of every a= value. -1 = not yet stamped.
    @Volatile private var actT0 = -1L
    /**
     * A separate counter is kept because ConcurrentLinkedDeque.size() walks the whole deque.
     */
    private val ring: ConcurrentLinkedDeque<String> = ConcurrentLinkedDeque()
    private val size = AtomicInteger(0)

    // ---- persistent sink (off until initPersistence) ----
    @Volatile private var logDir: File? = null
    @Volatile private var current: File? = null
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "tblog-persist").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
    }
    /**
     * Lines wait here for the next flush. All access goes through synchronized(pending).
     */
    private val pending = StringBuilder()

    /**
     * Arm the file sink. Writes to `<filesDir>/tb/tb-current.log`. Safe to
     * call more than once; safe to never call (nothing hits disk). Stamps the
     * environment once.
     */
    fun initPersistence(filesDir: File) {
        // A second call returns here and keeps the first directory, so the environment stamp is
        // written once per process.
        if (logDir != null) return
        try {
            val d = File(filesDir, "tb")
            d.mkdirs()
            // Both fields are set before the log calls below, so those two lines go into the
            // buffer and reach the file.
            logDir = d
            current = File(d, "tb-current.log")
            log("tb.persist ENABLED dir=${d.absolutePath} keep=$KEEP_FILES max=${FILE_MAX_BYTES}B")
            log(envStamp())
        } catch (t: Throwable) {
            // Persisting is best-effort; it must never be the thing that fails.
            Log.w(TAG, "tb.persist init failed: ${t.javaClass.simpleName}")
        }
    }

    /** Stamp the activity epoch; call it from the first lines of onCreate. */
    fun markActivityCreate() {
        actT0 = SystemClock.elapsedRealtime()
    }

    /** The first thing after [markActivityCreate] once logging is live. */
    fun logActivityEpoch() {
        // actT0 is read once, so the check and the arithmetic use the same value.
        val t0 = actT0
        if (t0 < 0) {
            log("act.create NOT STAMPED — logActivityEpoch ran before markActivityCreate")
            return
        }
        // t= is PROCESS-relative. On an inherited process this reads large
        // while the activity is brand-new — say so in-line.
        log("act.create processAgeMs=${t0 - bootT0} — t= is PROCESS-relative; this launch's timings are the a= values that follow")
    }

    /** Activity-relative ms now, or -1 before [markActivityCreate]. */
    fun sinceActivity(): Long {
        val t0 = actT0
        return if (t0 < 0) -1 else SystemClock.elapsedRealtime() - t0
    }

    /** ` a=NNNms`, or ` a=?` before the activity is stamped. */
    fun a(): String {
        val a = sinceActivity()
        return if (a < 0) " a=?" else " a=${a}ms"
    }

    fun log(evt: String) {
        val line = "TB t=${SystemClock.elapsedRealtime() - bootT0}ms $evt"
        Log.i(TAG, line)
        ring.addLast(line)
        // Each append that pushes the count past 4000 drops one oldest line. Under concurrent
        // appends the count can briefly read a little above the ring's length.
        if (size.incrementAndGet() > RING_MAX) {
            ring.pollFirst()
            size.decrementAndGet()
        }
        // Buffer only when armed; the flush happens on the io thread.
        if (logDir != null) {
            val flushNow = synchronized(pending) {
                pending.append(line).append('\n')
                // A flush starts once the buffer passes 8192 chars. The flush runs outside the
                // lock, so other threads can keep appending.
                pending.length > 8 * 1024  // coalesce ~8 KB before hitting flash
            }
            if (flushNow) flush()
        }
    }

    /** Drain the in-RAM buffer to the file. Rotates past the size cap. */
    fun flush() {
        // Before initPersistence nothing is drained, and the buffer keeps its lines.
        val f = current ?: return
        val batch = synchronized(pending) {
            // This return leaves flush() entirely, so an empty buffer queues no disk task.
            if (pending.isEmpty()) return
            pending.toString().also { pending.setLength(0) }
        }
        // With a single io thread, batches reach the file in the order they were drained.
        io.execute {
            try {
                // The size check runs before the append, so a file can pass 4 MB by up to one
                // batch.
                if (f.length() > FILE_MAX_BYTES) rotate()
                (current ?: f).appendText(batch)  // re-read: rotate() swaps it
            } catch (_: Throwable) {
                // Disk trouble must not become its own failure mode.
            }
        }
    }

    /** Drain on the io thread and wait, so the file holds every earlier batch, in order. */
    fun flushBlocking() {
        val f = current ?: return
        val batch = synchronized(pending) {
            pending.toString().also { pending.setLength(0) }
        }
        // Queued behind the batches still waiting there; no size check and no rotation.
        try { io.submit { if (batch.isNotEmpty()) f.appendText(batch) }.get() } catch (_: Throwable) {}
    }

    private fun rotate() {
        val d = logDir ?: return
        try {
            // tb-2 → tb-3, tb-1 → tb-2, current → tb-1.
            for (i in KEEP_FILES - 1 downTo 1) {
                File(d, "tb-$i.log").let { src ->
                    if (src.exists()) src.renameTo(File(d, "tb-${i + 1}.log"))
                }
            }
            File(d, "tb-current.log").renameTo(File(d, "tb-1.log"))
            File(d, "tb-${KEEP_FILES + 1}.log").delete()
            // No file is created here; the next appendText creates tb-current.log.
            current = File(d, "tb-current.log")
        } catch (_: Throwable) {}
    }

    /** Persisted files, newest first. */
    fun persistedFiles(): List<File> {
        val d = logDir ?: return emptyList()
        // listFiles() gives null when the directory can't be listed, and that becomes an empty
        // list.
        return d.listFiles()?.sortedByDescending { it.lastModified() } ?: emptyList()
    }

    /**
     * One-shot environment stamp: device, OS, the current WebView package,
     * the shell version, update channel and locale.
     */
    fun envStamp(): String {
        val wv = try {
            // A null package gives "unknown". Any throw becomes err:<class> so the stamp still
            // builds.
            WebView.getCurrentWebViewPackage()?.let { "${it.packageName}/${it.versionName}" } ?: "unknown"
        } catch (t: Throwable) {
            "err:${t.javaClass.simpleName}"
        }
        return "env model=${Build.MODEL} manufacturer=${Build.MANUFACTURER} " +
            "android=${Build.VERSION.RELEASE} sdk=${Build.VERSION.SDK_INT} " +
            "webview=$wv shell=vc${BuildConfig.VERSION_CODE}/${BuildConfig.VERSION_NAME} " +
            "channel=${try { AppUpdater.channelForStamp() } catch (_: Throwable) { "?" }} " +
            "locale=${Locale.getDefault().toLanguageTag()}"
    }

    /**
     * Stitch the persisted logs into ONE shareable file and return it (null
     * if there is nothing on disk). Oldest file first, newest last, a
     * separator between runs.
     *
     * `cacheDir` only: nothing this writes outlives the share.
     */
    fun exportBundle(cacheDir: File, label: String): File? {
        // The buffered tail is written first so the export includes the latest lines.
        flushBlocking()
        val files = persistedFiles().filter { it.isFile && it.length() > 0 }
            // persistedFiles() sorts newest-first; an export reads in TIME order.
            .sortedBy { it.lastModified() }
        if (files.isEmpty()) return null
        return try {
            val dir = File(cacheDir, "logs").apply { mkdirs() }
            // Earlier exports are removed, so the directory only ever holds this one.
            dir.listFiles()?.forEach { it.delete() }  // never accumulate telemetry
            val out = File(dir, "aitalk-tb-$label.log")
            out.printWriter().use { w ->
                w.println("=== AiTalk TB export — $label")
                w.println("=== ${envStamp()}")
                w.println("=== files=${files.size} totalBytes=${files.sumOf { it.length() }}")
                for (f in files) {
                    w.println()
                    w.println("=== BEGIN ${f.name} (${f.length()}B) ===")
                    // Stream line-by-line rather than loading whole files.
                    f.forEachLine { line ->
                        w.println(line)
                    }
                    w.println("=== END ${f.name} ===")
                }
            }
            if (out.length() > 0) out else null
        } catch (t: Throwable) {
            // The failure goes to the ring, and to disk too if persistence is armed.
            log("tb.export FAILED cls=${t.javaClass.simpleName} msg=${t.message}")
            null
        }
    }

    /** The whole ring as one newline-joined blob — for the copy/share view. */
    fun snapshot(): String = ring.joinToString("\n")

    fun count(): Int = size.get()

    /** t= on the ONE clock all TB lines share. */
    fun uptimeMs(): Long = SystemClock.elapsedRealtime() - bootT0

    fun clear() {
        // Only the ring is reset. The pending buffer and files on disk are untouched, and the
        // marker below becomes the first line.
        ring.clear()
        size.set(0)
        log("ring.cleared")
    }
}
