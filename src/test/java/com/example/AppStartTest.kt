/*
 * Robolectric check that a launch through the launcher intent runs under AfrisubApplication, shows
 * the bundled splash page first, and registers the JavaScript interface named AndroidBridge on the
 * WebView.
 */
package com.example

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app from its launcher intent and prints the URL that its WebView shows. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherIntentShowsSplashPageWithBridge() {
        val activity = launchApp()
        val url = activity.loadedUrl()
        println("MainActivity shows: $url")

        // Compares exact classes, so a subclass of AfrisubApplication would fail this check.
        assertEquals(AfrisubApplication::class.java, ApplicationProvider.getApplicationContext<Application>().javaClass)
        assertEquals("file:///android_asset/splash-screen.html", url)
        // The shadow returns null when no object is registered under that name.
        assertNotNull(shadowOf(activity.webView()).getJavascriptInterface("AndroidBridge"))
    }
}
