/*
 * Test helpers that start MainActivity the way the launcher does, then reach into its view tree.
 * They find the WebView, the client installed on it and the AndroidBridge object, so tests can
 * drive callbacks directly. Each helper idles the main looper where the app posts work, so results
 * are visible when it returns.
 */
package com.example

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.test.core.app.ApplicationProvider
import com.example.web.AfrisubJsBridge
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Starts the app as the launcher does: the manifest's launcher intent names the activity. */
fun launchApp(): MainActivity {
    val context = ApplicationProvider.getApplicationContext<Application>()
    // The !! makes the test fail at once if the manifest declares no launcher activity.
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    // asSubclass throws if the launcher activity is not a MainActivity, so a wrong manifest entry
    // fails here.
    val activityClass = Class.forName(launch.component!!.className).asSubclass(MainActivity::class.java)
    // setup() runs the activity through create, start and resume. The idle that follows runs work
    // posted during startup, such as the first page load.
    val activity = Robolectric.buildActivity(activityClass, Intent(launch)).setup().get()
    ShadowLooper.idleMainLooper()
    return activity
}

/**
 * Looked up each time, not cached, so it finds the replacement after a WebView is swapped out.
 */
fun MainActivity.webView(): WebView = findWebView(window.decorView)!!

/**
 * Returns the client the app installed on the WebView, not a new one.
 */
fun MainActivity.webViewClient(): WebViewClient = shadowOf(webView()).webViewClient

/**
 * The cast fails if something other than AfrisubJsBridge is registered under that name.
 */
fun MainActivity.bridge(): AfrisubJsBridge = shadowOf(webView()).getJavascriptInterface("AndroidBridge") as AfrisubJsBridge

/** Asks for the Credential Manager as the home page's button does. */
fun MainActivity.openCredentialManager() {
    // The idle runs work the bridge posted to the main thread, such as showing the biometric
    // prompt.
    bridge().openCredentialManager()
    ShadowLooper.idleMainLooper()
}

fun MainActivity.loadedUrl(): String = shadowOf(webView()).lastLoadedUrl

/**
 * Minimal request for calling client methods directly. mainFrame=false stands for a sub-resource,
 * such as an image, whose errors the app ignores.
 */
fun request(url: String, mainFrame: Boolean = true): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/**
 * Depth-first, in child order, returning the first WebView found, or null if the tree has none.
 */
private fun findWebView(view: View): WebView? = when (view) {
    is WebView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
    else -> null
}
