package com.dorrafen.aitalk

object DownloadDedupe {
    enum class Verdict { START, IN_FLIGHT, ALREADY_HAVE }

    // Pure decision, no Android types. In-flight wins over on-disk: while a
    // download is still writing, its file already exists but is partial.
    internal fun verdict(inFlight: Boolean, onDisk: Boolean): Verdict = when {
        inFlight -> Verdict.IN_FLIGHT
        onDisk -> Verdict.ALREADY_HAVE
        else -> Verdict.START
    }
}
