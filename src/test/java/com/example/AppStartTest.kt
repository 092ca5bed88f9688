package com.example

import android.content.Intent
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Starts the app from its launcher intent and prints the URL that its WebView shows. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherIntentShowsSplashPageWithBridge() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        assertEquals(AfrisubApplication::class.java, context.javaClass)
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(MainActivity::class.java)
        val activity = Robolectric.buildActivity(activityClass, Intent(launch)).setup().get()
        ShadowLooper.idleMainLooper()

        val webView = findWebView(activity.window.decorView)!!
        val url = shadowOf(webView).lastLoadedUrl
        println("MainActivity shows: $url")
        assertEquals("file:///android_asset/splash-screen.html", url)
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidBridge"))
    }

    private fun findWebView(view: android.view.View): WebView? = when (view) {
        is WebView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
