/*
 * Robolectric tests for WebView navigation. They cover the splash hand-off to home, by bridge call
 * or by timer, and links that stay in the app versus links sent to other apps. They also cover the
 * error page with retry, back-button handling, replacement of a WebView after a dead renderer, and
 * a favicon served from assets. Page events are fired by calling the client's methods directly,
 * and the main looper is idled wherever the app posts work.
 */
package com.example

import android.content.Intent
import android.webkit.WebResourceError
import android.webkit.WebSettings
import android.webkit.WebViewClient
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WebNavigationTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val splash = "file:///android_asset/splash-screen.html"
    private val home = "file:///android_asset/home-screen.html"
    private val site = "https://afrisub.com.ng/mobile/login"

    @Test
    fun splashFinishedCallLoadsHome() {
        val activity = launchApp()
        activity.bridge().onSplashFinished()
        ShadowLooper.idleMainLooper()
        assertEquals(home, activity.loadedUrl())
    }

    @Test
    fun splashFallsBackToHomeAfterTwoAndAHalfSeconds() {
        val activity = launchApp()
        ShadowLooper.idleMainLooper(2400, TimeUnit.MILLISECONDS)
        assertEquals(splash, activity.loadedUrl())
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals(home, activity.loadedUrl())
    }

    @Test
    fun siteLinksStayInAppAndOtherLinksGoToOtherApps() {
        val activity = launchApp()
        val webView = activity.webView()
        val client = activity.webViewClient()

        // false means the WebView loads the URL itself. Subdomains such as shop count as site
        // links here, unlike in the autofill rule.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(site)))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://shop.afrisub.com.ng/cart")))
        assertNull(shadowOf(activity).nextStartedActivity)
        // Mixed content is refused, so an https page cannot pull in http resources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)

        // Starting a site page sets text zoom to 85% and enables pull-to-refresh on the
        // SwipeRefreshLayout that wraps the WebView.
        client.onPageStarted(webView, site, null)
        assertEquals(85, webView.settings.textZoom)
        assertTrue((webView.parent as SwipeRefreshLayout).isEnabled)

        for (url in listOf("https://example.org/page", "https://wa.me/2348031234567", "tel:08031234567")) {
            // true means the app handled the link by firing an ACTION_VIEW intent with the same
            // URL. This covers other hosts, wa.me links and tel: numbers.
            assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url)))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }
        // Handing links out never changes the WebView, which still shows the splash page.
        assertEquals(splash, activity.loadedUrl())

        // A page can also send a URL out explicitly through the bridge, with the same ACTION_VIEW
        // result.
        activity.bridge().openExternalBrowser("https://example.org/help")
        ShadowLooper.idleMainLooper()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.org/help", started.dataString)
        assertEquals(splash, activity.loadedUrl())
    }

    @Test
    fun mainFrameErrorShowsErrorPageAndRetryReloadsFailedUrl() {
        val activity = launchApp()
        val webView = activity.webView()
        val client = activity.webViewClient()
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }

        // Errors on sub-resources are ignored, so the page stays as it was.
        client.onReceivedError(webView, request("https://afrisub.com.ng/logo.png", mainFrame = false), error)
        assertEquals(splash, activity.loadedUrl())

        // A main-frame failure replaces the page with the bundled error page, and the app
        // remembers the failed URL.
        client.onReceivedError(webView, request(site), error)
        assertEquals("file:///android_asset/app-error-page.html", activity.loadedUrl())

        // Retry reloads that remembered URL, not the error page.
        activity.bridge().retryLastUrl()
        ShadowLooper.idleMainLooper()
        assertEquals(site, activity.loadedUrl())
    }

    @Test
    fun backButtonFollowsThePage() {
        val activity = launchApp()
        val webView = activity.webView()
        // ShadowWebView keeps no history of its own: enter each page as a real WebView does.
        val history = shadowOf(webView)
        history.pushEntryToHistory(splash)

        // With only the splash in history, back neither navigates nor finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(splash, activity.loadedUrl())
        assertFalse(activity.isFinishing)

        activity.bridge().onSplashFinished()
        ShadowLooper.idleMainLooper()
        history.pushEntryToHistory(home)
        webView.loadUrl(site)
        history.pushEntryToHistory(site)
        // On a site page with history behind it, back calls goBack exactly once and lands on home.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(home, webView.url)
        assertEquals(1, history.goBackInvocations)
        assertFalse(activity.isFinishing)

        // On home, back finishes the activity without calling goBack again.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, history.goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backWithoutHistoryOffHomeLoadsHome() {
        val activity = launchApp()
        activity.webView().loadUrl(site)
        // History is empty here, so back cannot use goBack.
        assertFalse(activity.webView().canGoBack())

        activity.onBackPressedDispatcher.onBackPressed()
        // Off home with no history, back loads home rather than closing the app.
        assertEquals(home, activity.loadedUrl())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun deadRendererIsReplacedByANewWebView() {
        val activity = launchApp()
        val dead = activity.webView()
        // Returning true tells the system the app handled the crash. Otherwise the process would
        // be killed.
        assertTrue(activity.webViewClient().onRenderProcessGone(dead, null))
        compose.waitForIdle()

        // The dead view is destroyed, and a new WebView takes its place and starts again at the
        // splash page.
        assertTrue(shadowOf(dead).wasDestroyCalled())
        assertNotSame(dead, activity.webView())
        assertEquals(splash, activity.loadedUrl())
        activity.webView().loadUrl(site)
        // Back handling follows the new WebView, so back off the site still loads home.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(home, activity.loadedUrl())
    }

    @Test
    fun faviconRequestIsAnsweredFromAssets() {
        val activity = launchApp()
        val response = activity.webViewClient()
            .shouldInterceptRequest(activity.webView(), request("https://afrisub.com.ng/static/app-favicon-main.png"))!!
        assertEquals("image/png", response.mimeType)
        // The relative path assumes tests run from the module directory. The bytes must equal the
        // bundled asset exactly.
        assertArrayEquals(File("src/main/assets/app-favicon-main.png").readBytes(), response.data.readBytes())
    }
}
