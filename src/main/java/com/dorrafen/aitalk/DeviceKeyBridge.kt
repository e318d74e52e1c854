package com.dorrafen.aitalk

import android.webkit.JavascriptInterface

/**
 * Native handlers exposed to the page.
 *   getShellVersionCode / getShellVersion — report the shell build.
 *   onLoginSuccess — forces a cookie flush to disk after a login.
 */
class DeviceKeyBridge {

    @JavascriptInterface
    fun getShellVersionCode(): Int = 198

    @JavascriptInterface
    fun getShellVersion(): String = "0.23.7"

    @JavascriptInterface
    fun onLoginSuccess() {
        CookieJar.flush("onLoginSuccess")
    }
}
