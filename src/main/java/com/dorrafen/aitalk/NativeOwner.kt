package com.dorrafen.aitalk

import android.webkit.WebView

import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

/**
 * Declares to the web chat page that the web side owns calls and conference
 * (`window.AiTalkNative.callOwner = 'web'`, `conference = true`), preferably as a
 * document-start script so it runs before any page JS, and verifies the declaration
 * landed.
 *
 * When the WebView lacks `DOCUMENT_START_SCRIPT`, [install] reports "unavailable" and the
 * caller may use [injectFallback], which runs at onPageStarted and can race the page's
 * own scripts. [verify] logs whether the page actually saw the declaration.
 */
internal object NativeOwner {

    /**
     * Embedded inside single quotes in SCRIPT and compared in verify(), so it must not contain a
     * quote.
     */
    const val OWNER = "web"
    /**
     * Spliced into SCRIPT as the JS literal true. verify() only accepts "boolean:true", so setting
     * this to false makes every verify report NOT AS DECLARED.
     */
    const val DECLARES_CONFERENCE = true

    // Idempotent declaration; document-start scripts re-run on each navigation.
    private val SCRIPT =
        "(function(){try{\n" +
            "  window.AiTalkNative = window.AiTalkNative || {};\n" +
            "  window.AiTalkNative.callOwner = '" + OWNER + "';\n" +
            "  window.AiTalkNative.conference = " + DECLARES_CONFERENCE + ";\n" +
            "}catch(e){}})();"

    private fun origins(host: String, port: Int, altPort: Int): Set<String> = setOf(
        "https://$host:$port",
        "https://$host:$altPort",
    )

    /**
     * Inject the document-start owner declaration if the runtime supports it. Call BEFORE
     * the first navigation (i.e. before `loadUrl`) so it arms for the first document.
     * Returns the method used, for the trace.
     */
    fun install(web: WebView, host: String, port: Int, altPort: Int): String {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            TBLog.log("nd.owner.install method=UNAVAILABLE — DOCUMENT_START_SCRIPT unsupported by this WebView; falling back to the racy onPageStarted path")
            return "unavailable"
        }
        // Any exception here yields "failed", so the caller can still take the fallback path.
        return try {
            // Listed (named) origins only — never a wildcard rule.
            WebViewCompat.addDocumentStartJavaScript(web, SCRIPT, origins(host, port, altPort))
            TBLog.log("nd.owner.install method=document-start owner=$OWNER origins=${origins(host, port, altPort)}")
            "document-start"
        } catch (t: Throwable) {
            TBLog.log("nd.owner.install method=FAILED cls=${t.javaClass.simpleName} — falling back to onPageStarted")
            "failed"
        }
    }

    /** onPageStarted fallback for WebViews without DOCUMENT_START_SCRIPT — races
     *  `chat-app.js`, so it is the degraded path only. */
    fun injectFallback(web: WebView) {
        // The result is ignored, because the script swallows its own errors.
        web.evaluateJavascript(SCRIPT) { }
        TBLog.log("nd.owner.fallback INJECTED at onPageStarted (RACY — may lose to chat-app.js)")
    }

    /** Read back what the page actually saw and trace whether the declaration landed.
     *  `where` labels the call site in the trace. */
    fun verify(web: WebView, where: String) {
        val js =
            "(function(){try{var A=window.AiTalkNative||{};" +
                "return String(A.callOwner||'ABSENT')+'|'+(typeof A.conference)+':'+String(A.conference);" +
                "}catch(e){return 'THREW|THREW';}})();"
        web.evaluateJavascript(js) { raw ->
            val v = raw?.trim()?.trim('"') ?: "null"
            // evaluateJavascript returns a JSON value, so the quotes are stripped first. Example:
            // "web|boolean:true" gives owner web and conf boolean:true. A result without '|', such
            // as null, gives conf "?".
            val (owner, conf) = v.substringBefore('|') to v.substringAfter('|', "?")
            // The typeof prefix makes a string "true" fail; only a real boolean passes.
            val ok = owner == OWNER && conf == "boolean:true"
            if (ok) {
                TBLog.log("nd.owner.verify where=$where callOwner=$owner conference=$conf OK")
            } else {
                // The declaration did not land (lost race or unsupported WebView).
                TBLog.log("nd.owner.verify where=$where callOwner=$owner conference=$conf *** NOT AS DECLARED — no tab and/or the 7s deferral will run ***")
            }
        }
    }
}
