package com.dorrafen.aitalk

import android.webkit.JavascriptInterface

/**
 * Native handlers exposed to the page.
 *   getShellVersionCode / getShellVersion — report the shell build.
 *   onLoginSuccess — forces a cookie flush to disk after a login.
 */
class DeviceKeyBridge {

    @JavascriptInterface
    fun getShellVersionCode(): Int = BuildConfig.VERSION_CODE

    @JavascriptInterface
    fun getShellVersion(): String = BuildConfig.VERSION_NAME

    @JavascriptInterface
    fun onLoginSuccess() {
        CookieJar.flush("onLoginSuccess")
    }
}
