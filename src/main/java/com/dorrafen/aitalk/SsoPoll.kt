package com.dorrafen.aitalk

/**
 * Pure SSO token-poll logic. The page keeps its status in
 * `window.__shellSso` ({s, t | e}).
 */
object SsoPoll {

    /** Resets the register to 'wait' and starts SSO if aitalkSsoToken
     *  is already defined. */
    const val KICK_JS =
        "(function(){try{window.__shellSso={s:'wait'};" +
        "if(typeof window.aitalkSsoToken!=='function')return 'wait';" +
        "window.__shellSso={s:'pending'};" +
        "window.aitalkSsoToken()" +
        ".then(function(t){window.__shellSso={s:'ok',t:String(t||'')};})" +
        ".catch(function(e){window.__shellSso={s:'err',e:String(e&&e.message||e)};});" +
        "return 'kicked';}catch(e){" +
        "window.__shellSso={s:'err',e:String(e&&e.message||e)};return 'err';}})()"

    /** Each tick either starts SSO for real or reports the current status. */
    const val POLL_JS =
        "(function(){try{var x=window.__shellSso||{};" +
        "if(x.s==='wait'||!x.s){" +
        "if(typeof window.aitalkSsoToken!=='function')return 'wait|';" +
        "window.__shellSso={s:'pending'};" +
        "window.aitalkSsoToken()" +
        ".then(function(t){window.__shellSso={s:'ok',t:String(t||'')};})" +
        ".catch(function(e){window.__shellSso={s:'err',e:String(e&&e.message||e)};});" +
        "return 'pending|';}" +
        "return (x.s||'none')+'|'+(x.t||x.e||'');}catch(e){return 'err|'+e;}})()"

    /**
     * Unlike KICK_JS, this has no existence check or try; if aitalkSsoToken is undefined, the call
     * throws in the page after the register is already 'pending'.
     */
    const val START_JS =
        "window.__shellSso={s:'pending'};" +
        "window.aitalkSsoToken()" +
        ".then(function(t){window.__shellSso={s:'ok',t:String(t||'')};})" +
        ".catch(function(e){window.__shellSso={s:'err',e:String(e&&e.message||e)};});"

    /** SSO has not been started yet: no status, 'none' or 'wait'. */
    fun needsStart(state: String?): Boolean =
        state.isNullOrEmpty() || state == "none" || state == "wait"

    enum class Step { WAIT, PENDING, OK, FAIL, TIMEOUT }

    /**
     * Advance one poll tick. The timeout beats the resolved state.
     */
    fun step(state: String, attempt: Int, max: Int): Step = when {
        // With max=30, an 'ok' on attempt 30 gives OK, and any state on attempt 31 gives TIMEOUT.
        attempt > max -> Step.TIMEOUT
        state == "ok" -> Step.OK
        state == "err" -> Step.FAIL
        // "pending", "none", an empty string or any unknown status all count as PENDING.
        state == "wait" -> Step.WAIT
        else -> Step.PENDING
    }

    /** Log a continuing 'wait' every 10th tick. */
    fun shouldLogWait(attempt: Int): Boolean = attempt % 10 == 0
}
