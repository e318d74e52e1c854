package com.dorrafen.aitalk

import java.net.URLDecoder

object DownloadNaming {
    private val UNSAFE = charArrayOf()

    // Repairs UTF-8 names that arrived decoded as Latin-1 (mojibake).
    // Returns the string untouched if it has no char in U+0080..U+00FF.
    // Otherwise re-decodes each char as one UTF-8 byte and accepts the result
    // ONLY if the WHOLE string decodes cleanly (no U+FFFD); else the ORIGINAL
    // is returned untouched.
    internal fun repairLatin1(s: String): String {
        if (s.none { it.code in 0x80..0xFF }) return s
        return try {
            val r = String(s.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
            if (r.contains('\uFFFD')) s else r   // any invalid sequence ⇒ abort
        } catch (e: Throwable) { s }
    }

    internal fun sanitize(raw: String): String {
        val s = raw.filter { it.code >= 0x20 && it.code != 0x7F && it !in UNSAFE }
            .trim().trim(*charArrayOf()).trim()
        return if (s.isEmpty()) "download" else s
    }

    internal fun rfc5987(cd: String?): String? {
        val m = Regex("filename\\*\\s*=\\s*([^'\";]*)'([^'\";]*)'([^;]+)", RegexOption.IGNORE_CASE).find(cd ?: return null) ?: return null
        val cs = m.groupValues[1].ifBlank { "UTF-8" }
        val raw = m.groupValues[3].trim().trim(*charArrayOf())
        return try { URLDecoder.decode(raw, cs).takeIf { it.isNotBlank() } } catch (e: Throwable) { null }
    }

    internal fun plainFilename(cd: String?): String? {
        val m = Regex("filename\\s*=\\s*(\"([^\"]*)\"|([^;]+))", RegexOption.IGNORE_CASE).find(cd ?: return null) ?: return null
        val v = (m.groupValues[2].ifBlank { m.groupValues[3] }).trim()
        return repairLatin1(v).takeIf { it.isNotBlank() }
    }

    internal fun urlTail(url: String): String? {
        val t = url.substringBefore('#').substringBefore('?').substringAfterLast('/')
        return if (t.isBlank() || !t.contains('.')) null
               else (try { URLDecoder.decode(t, "UTF-8").takeIf { it.isNotBlank() } } catch (e: Throwable) { t })
    }

    // Priority: filename*  >  plain filename=  >  URL tail  >  the caller's
    // fallback. The CALLER supplies the fallback name.
    fun fileNameFor(url: String, contentDisposition: String?, fallback: String): String =
        sanitize(rfc5987(contentDisposition) ?: plainFilename(contentDisposition) ?: urlTail(url) ?: fallback)
}
