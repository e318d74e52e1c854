package com.dorrafen.aitalk

/**
 * Conference sign-in policy — pure predicates, no Android types.
 *
 * Only the user's own accept, or their own tap on the in-call sign-in
 * button (`SIGN_IN_BUTTON`), may start sign-in unconditionally. A bare
 * tab render, resume or theme/language reload never signs in. Recovery
 * triggers (socket drop, load error, network change, retry timer) may
 * sign in only while the meeting is live.
 */
object ConferenceSignIn {
    /**
     * Only ACCEPT and SIGN_IN_BUTTON count as the user causing sign-in. TAB_TAP is treated as a
     * bare render.
     */
    enum class Trigger {
        TAB_TAP,        // user opens the tab
        ACCEPT,         // user accepted the conference prompt
        SIGN_IN_BUTTON, // user tapped the in-call tab's sign-in button
        RESUME,         // activity resume
        NETWORK_CHANGE, // connectivity change
        SOCKET_DEAD,    // connection dropped
        LOAD_ERROR,     // page load error
        THEME_OR_LANG,  // theme or language reload
        RETRY_TIMER
    }

    /**
     * The when has no else branch, so a new Trigger will not compile until it is placed in a
     * group. Recovery triggers follow meetingLive alone: SOCKET_DEAD with meetingLive false
     * returns false.
     */
    fun allows(trigger: Trigger, tabOpen: Boolean, meetingLive: Boolean): Boolean =
        when (trigger) {
            // Sign-in runs when the user themselves caused this attempt.
            Trigger.ACCEPT, Trigger.SIGN_IN_BUTTON -> true

            // A bare tab render must never sign in.
            Trigger.TAB_TAP, Trigger.RESUME, Trigger.THEME_OR_LANG -> false

            // Only on a live meeting may recovery re-sign-in.
            Trigger.SOCKET_DEAD, Trigger.LOAD_ERROR, Trigger.NETWORK_CHANGE,
            Trigger.RETRY_TIMER -> meetingLive
        }

    /**
     * The in-call tab's sign-in button is offered whenever a conference page
     * exists, the tab is open, the meeting is not yet live and the user is
     * not signed in.
     */
    fun offersSignInButton(webViewExists: Boolean, tabOpen: Boolean,
                           meetingLive: Boolean, signedIn: Boolean): Boolean =
        webViewExists && tabOpen && !meetingLive && !signedIn
}
