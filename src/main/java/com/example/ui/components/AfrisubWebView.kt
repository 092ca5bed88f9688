/*
 * Hosts a WebView inside a pull-to-refresh container within Compose. It shows a bundled splash
 * page, then a bundled home page, then the remote site, and it routes back presses, load errors
 * and outbound links. Compose state holds the current URL, the last remote URL, progress, an error
 * flag and a rebuild counter. The WebView callbacks write that state, and the back handler,
 * refresh listener, progress indicator and JavaScript bridge read it. The view is built once per
 * counter value, and a renderer crash bumps the counter so a fresh WebView replaces the dead one.
 * The WebView is destroyed when the composable leaves composition.
 */
package com.example.ui.components

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.data.AfrisubCredentials
import com.example.ui.theme.AfrisubGold
import com.example.ui.theme.AfrisubGreen
import com.example.ui.theme.AfrisubOrange
import com.example.web.AfrisubJsBridge
import com.example.web.AutofillManager
import java.util.Locale

/**
 * initialUrl is read only inside the view factory, so changing it later has no effect until a new
 * WebView is built.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun AfrisubWebView(
    initialUrl: String,
    credentials: AfrisubCredentials,
    onOpenCredentialManager: () -> Unit,
    onSplashFinished: () -> Unit,
    onCloseApp: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Set by the factory so the back handler and the dispose effect can reach whichever WebView is
    // current; after a renderer crash the new factory overwrites it.
    var webViewInstance by remember { mutableStateOf<WebView?>(null) }
    var swipeRefreshInstance by remember { mutableStateOf<SwipeRefreshLayout?>(null) }
    // Written in onPageStarted and read by the back handler, the splash timer, the progress
    // indicator and the bridge's credential gate.
    var currentLoadedUrl by remember { mutableStateOf(initialUrl) }
    // Holds the last remote URL requested, so that retry and pull-to-refresh from the error page
    // can request it again instead of reloading the bundled error asset.
    var lastAttemptedUrl by remember { mutableStateOf(initialUrl) }
    var isRefreshing by remember { mutableStateOf(false) }
    var pageProgress by remember { mutableIntStateOf(0) }
    // Decides what a refresh does: true re-requests lastAttemptedUrl, false simply reloads the
    // current page.
    var isErrorPageShowing by remember { mutableStateOf(false) }
    // Used as the key around AndroidView, so each increment discards the old view tree and runs
    // the factory again.
    var webViewGeneration by remember { mutableIntStateOf(0) }
    // The factory below runs once per WebView; its callbacks read the latest credentials through this.
    val latestCredentials by rememberUpdatedState(credentials)

    // Handle Android physical back button navigation
    BackHandler(enabled = true) {
        // Before the first WebView exists, a back press does nothing.
        val wv = webViewInstance
        if (wv != null) {
            // The WebView URL can be null before anything has loaded, so the last URL seen in
            // onPageStarted is used instead.
            val cur = wv.url ?: currentLoadedUrl
            if (cur.contains("splash-screen.html")) {
                // do nothing on splash screen
            } else if (wv.canGoBack() && !cur.contains("home-screen.html")) {
                wv.goBack()
            } else {
                // For example, on the error page with no history, back loads home and clears the
                // error flag so a later refresh reloads home rather than retrying the failed URL.
                if (!cur.contains("home-screen.html")) {
                    isErrorPageShowing = false
                    wv.loadUrl("file:///android_asset/home-screen.html")
                } else {
                    onCloseApp()
                }
            }
        }
    }

    Box(modifier = modifier.fillMaxSize().testTag("afrisub_webview_container")) {
        // A new WebView replaces one whose renderer is gone
        key(webViewGeneration) {
            // update is empty, so recompositions with new callbacks or initialUrl never reach an
            // existing view; the callbacks stay bound to the ones captured at build time.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    // Create SwipeRefreshLayout container
                    val swipeRefreshLayout = SwipeRefreshLayout(ctx).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        setColorSchemeColors(
                            AfrisubGold.toArgb(),
                            AfrisubOrange.toArgb(),
                            AfrisubGreen.toArgb()
                        )
                        // Re-enabled in onPageStarted for every page except the splash page, so
                        // pulling down cannot refresh the splash.
                        isEnabled = false // Swipe-to-refresh starts disabled
                    }

                    // Create WebView
                    val webView = WebView(ctx).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    
                        // The bound renderer priority needs API 26, and the true argument lets the
                        // system lower that priority while the view is not visible; any failure is
                        // ignored.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            try {
                                setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true)
                            } catch (e: Throwable) {
                                // skip
                            }
                        }

                        // The wide viewport with overview mode fits desktop-width pages to the
                        // screen, and pinch zoom stays available without on-screen zoom buttons.
                        settings.apply {
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            databaseEnabled = true
                            useWideViewPort = true
                            loadWithOverviewMode = true
                            setSupportZoom(true)
                            builtInZoomControls = true
                            displayZoomControls = false
                            cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
                        
                            // allow files; secure pages load no plain-HTTP content
                            allowFileAccess = true
                            allowContentAccess = true
                            mediaPlaybackRequiresUserGesture = false
                            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        }

                        // Inject Javascript Interface
                        val bridge = AfrisubJsBridge(
                            onOpenCredentialManager = onOpenCredentialManager,
                            onSplashFinished = {
                                onSplashFinished()
                                post {
                                    loadUrl("file:///android_asset/home-screen.html")
                                }
                            },
                            onRetryLastUrl = {
                                post {
                                    isErrorPageShowing = false
                                    loadUrl(lastAttemptedUrl)
                                }
                            },
                            onOpenExternalBrowser = { url ->
                                try {
                                    // NEW_TASK is added because the context may not be an
                                    // activity; malformed URLs or a missing handler app are
                                    // swallowed.
                                    val launchIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    }
                                    ctx.startActivity(launchIntent)
                                } catch (e: Throwable) {
                                    // skip safe exception
                                }
                            },
                            // Only the site's own form pages may read the saved credentials
                            getCredentials = {
                                if (AutofillManager.isAutofillAuthorized(currentLoadedUrl)) latestCredentials else AfrisubCredentials()
                            }
                        )
                        // The bridge is exposed as window.AndroidBridge to every page this WebView
                        // loads, local or remote; only the credential getter checks the current
                        // URL.
                        addJavascriptInterface(bridge, "AndroidBridge")

                        // Handle Chrome callbacks
                        webChromeClient = object : WebChromeClient() {
                            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                                super.onProgressChanged(view, newProgress)
                                // Drives the circular indicator; reaching 100 also ends any
                                // pull-to-refresh spinner.
                                pageProgress = newProgress
                                if (newProgress >= 100) {
                                    swipeRefreshLayout.isRefreshing = false
                                    isRefreshing = false
                                }
                            }
                        }

                        // Handle Web Client callbacks
                        webViewClient = object : WebViewClient() {
                            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                                super.onPageStarted(view, url, favicon)
                                // A null URL leaves all state untouched.
                                url?.let {
                                    currentLoadedUrl = it
                                    // Update SwipeRefresh state
                                    swipeRefreshLayout.isEnabled = !it.contains("splash-screen.html")
                                
                                    // Remote pages: remember the URL and apply 85% zoom
                                    if (!it.startsWith("file:///android_asset/")) {
                                        // Only remote pages update the retry target, so loading
                                        // the error or home asset keeps the failed remote URL
                                        // available for retry.
                                        lastAttemptedUrl = it
                                        isErrorPageShowing = false

                                        // Text zoom, initial scale and a CSS zoom are all set to
                                        // 85 for remote pages; onPageFinished repeats the CSS zoom
                                        // so the finished document carries it whatever this early
                                        // call reached.
                                        view?.settings?.textZoom = 85
                                        view?.setInitialScale(85)

                                        view?.evaluateJavascript(
                                            """
                                            (function() {
                                              try {
                                                document.documentElement.style.zoom = '85%';
                                              } catch(e) {}
                                            })();
                                            """.trimIndent(),
                                            null
                                        )
                                    } else {
                                        // Bundled pages are reset to 100, so the home and error
                                        // pages are not left shrunk after a visit to the site.
                                        view?.settings?.textZoom = 100
                                        view?.setInitialScale(100)
                                    }
                                }
                            }

                            override fun onPageFinished(view: WebView?, url: String?) {
                                super.onPageFinished(view, url)
                                // The spinner is cleared here as well, in case progress never
                                // reported 100.
                                swipeRefreshLayout.isRefreshing = false
                                isRefreshing = false
                                url?.let {
                                    if (!it.startsWith("file:///android_asset/")) {
                                        // Always apply the 85% visual zoom
                                        view?.evaluateJavascript(
                                            """
                                            (function() {
                                              try {
                                                document.documentElement.style.zoom = '85%';
                                              } catch(e) {}
                                            })();
                                            """.trimIndent(), null
                                        )

                                        // Inject Autofill scripts if allowed for this URL
                                        if (AutofillManager.isAutofillAuthorized(it) && view != null) {
                                            // Credentials come through rememberUpdatedState, so
                                            // the script uses the latest saved values even though
                                            // this client was built earlier; it is injected only
                                            // on URLs that AutofillManager authorizes.
                                            val script = AutofillManager.buildAutofillScript(latestCredentials)
                                            view.evaluateJavascript(script, null)
                                        }
                                    }
                                }
                            }

                            override fun onReceivedError(
                                view: WebView?,
                                request: WebResourceRequest?,
                                error: WebResourceError?
                            ) {
                                super.onReceivedError(view, request, error)
                                // Only main-frame failures swap in the error page; failed images,
                                // scripts or frames leave the page as it is.
                                if (request?.isForMainFrame == true) {
                                    val failedUrl = request.url?.toString() ?: ""
                                    // A failed bundled asset does not redirect, so a missing error
                                    // page cannot trigger itself again in a loop.
                                    if (!failedUrl.startsWith("file:///android_asset/")) {
                                        lastAttemptedUrl = failedUrl
                                        isErrorPageShowing = true
                                        // Load bundled local asset error page
                                        view?.loadUrl("file:///android_asset/app-error-page.html")
                                    }
                                }
                            }

                            override fun shouldInterceptRequest(
                                view: WebView?,
                                request: WebResourceRequest?
                            ): WebResourceResponse? {
                                val reqUrl = request?.url?.toString() ?: ""
                                // Any request whose URL contains this file name, remote or local,
                                // is answered from the app's assets; if the asset cannot be
                                // opened, the request falls through to the network.
                                if (reqUrl.contains("app-favicon-main.png")) {
                                    try {
                                        val ins = ctx.assets.open("app-favicon-main.png")
                                        return WebResourceResponse("image/png", "UTF-8", ins)
                                    } catch (t: Throwable) {}
                                }
                                return super.shouldInterceptRequest(view, request)
                            }

                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest?
                            ): Boolean {
                                // Returning false for a missing request lets the WebView load it
                                // itself.
                                val url = request?.url ?: return false
                                val targetUrl = url.toString()
                            
                                // Intent links
                                if (targetUrl.contains("whatsapp.com") || targetUrl.contains("wa.me") ||
                                    targetUrl.startsWith("tel:") || targetUrl.startsWith("mailto:")) {
                                    try {
                                        val launchIntent = Intent(Intent.ACTION_VIEW, url).apply {
                                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        }
                                        ctx.startActivity(launchIntent)
                                    } catch (t: Throwable) {
                                    }
                                    return true
                                }

                                // Allow target domain
                                val host = url.host?.lowercase(Locale.ROOT) ?: ""
                                if (host == "afrisub.com.ng" || host.endsWith(".afrisub.com.ng") ||
                                    targetUrl.startsWith("file:///android_asset/")) {
                                    // Allowed in-app navigations become the retry target before
                                    // the WebView loads them.
                                    lastAttemptedUrl = targetUrl
                                    return false
                                }
                            
                                // open external for links outside the site
                                try {
                                    // Every other host opens in an outside app; if no activity can
                                    // handle it, false makes the WebView load the link in place.
                                    val launchIntent = Intent(Intent.ACTION_VIEW, url).apply {
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    }
                                    ctx.startActivity(launchIntent)
                                    return true
                                } catch (t: Throwable) {
                                    return false
                                }
                            }

                            // Returning true tells the system the crash was handled, so the app
                            // process is not killed; the generation bump then makes key() run the
                            // factory for a replacement WebView.
                            override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                                // Crash-safe fallback: keep app alive, drop the dead WebView and build a new one
                                swipeRefreshLayout.removeView(view)
                                view?.destroy()
                                webViewGeneration++
                                return true
                            }
                        }

                        // Load starting URL
                        loadUrl(initialUrl)
                    
                        // Move on to the home screen if still on the splash screen after 2.5 s
                        postDelayed({
                            // The check makes the timer a no-op when the bridge has already moved
                            // to home, which avoids loading home twice.
                            if (currentLoadedUrl.contains("splash-screen.html")) {
                                onSplashFinished()
                                loadUrl("file:///android_asset/home-screen.html")
                            }
                        }, 2500L)
                    }

                    swipeRefreshLayout.addView(webView)
                    swipeRefreshLayout.setOnRefreshListener {
                        // From the error page, pull-to-refresh retries the failed remote URL
                        // rather than reloading the error asset.
                        if (isErrorPageShowing) {
                            isErrorPageShowing = false
                            webView.loadUrl(lastAttemptedUrl)
                        } else {
                            webView.reload()
                        }
                    }

                    webViewInstance = webView
                    swipeRefreshInstance = swipeRefreshLayout

                    swipeRefreshLayout
                },
                update = { }
            )
        }

        // Circular loading indicator while a page loads
        if (pageProgress in 1..99 && !currentLoadedUrl.contains("splash-screen.html")) {
            Box(modifier = Modifier.align(Alignment.TopCenter)) {
                CircularProgressIndicator(
                    progress = { pageProgress / 100f },
                    modifier = Modifier.testTag("webview_page_progress"),
                    color = AfrisubGold,
                    trackColor = AfrisubGold.copy(alpha = 0.2f),
                )
            }
        }
    }
    
    // The Unit key makes this run once, on leaving composition, and it destroys whichever WebView
    // is current at that moment, including one rebuilt after a crash.
    DisposableEffect(Unit) {
        onDispose {
            try {
                // Errors from destroy, for example on a view already destroyed after a renderer
                // crash, are ignored so disposal always clears both references.
                webViewInstance?.destroy()
            } catch (t: Throwable) {
            }
            webViewInstance = null
            swipeRefreshInstance = null
        }
    }
}
