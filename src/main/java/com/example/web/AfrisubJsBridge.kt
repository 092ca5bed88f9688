/*
 * Exposes methods to JavaScript in a WebView. Action methods forward to host callbacks on the main
 * thread, while the two query methods return a credentials JSON string or AutofillManager's URL
 * check directly.
 */
package com.example.web

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.example.data.AfrisubCredentials
import org.json.JSONObject

class AfrisubJsBridge(
    private val onOpenCredentialManager: () -> Unit,
    private val onSplashFinished: () -> Unit,
    private val onRetryLastUrl: () -> Unit,
    private val onOpenExternalBrowser: (String) -> Unit,
    private val getCredentials: () -> AfrisubCredentials
) {
    /**
     * JavaScript interface calls arrive on a WebView background thread, so the callbacks are
     * posted to the main looper before they touch UI.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun openCredentialManager() {
        mainHandler.post { onOpenCredentialManager() }
    }

    @JavascriptInterface
    fun onSplashFinished() {
        // Invoke the callback property, not this method of the same name
        mainHandler.post { onSplashFinished.invoke() }
    }

    @JavascriptInterface
    fun retryLastUrl() {
        mainHandler.post { onRetryLastUrl() }
    }

    @JavascriptInterface
    fun openExternalBrowser(url: String) {
        mainHandler.post { onOpenExternalBrowser(url) }
    }

    @JavascriptInterface
    fun getCredentialsJson(): String {
        // Runs on the calling JavaScript thread, and its keys match the payload fields read by
        // buildAutofillScript's script.
        val creds = getCredentials()
        val json = JSONObject()
        json.put("phone", creds.phoneNumber)
        json.put("password", creds.password)
        json.put("email", creds.email)
        json.put("username", creds.username)
        return json.toString()
    }

    @JavascriptInterface
    fun isAutofillAllowedForUrl(url: String): Boolean {
        return AutofillManager.isAutofillAuthorized(url)
    }
}
