/*
 * Robolectric tests for credential autofill. The first saves credentials through the
 * biometric-gated dialog, then drives the WebView client's page callbacks by hand. It checks that
 * the fill script and the bridge's JSON carry the credentials on a login page only. The second
 * pins the URL rule that both AutofillManager and the bridge apply.
 */
package com.example

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.web.AutofillManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AutofillTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun credentialsSavedAfterLaunchFillTheLoginPage() {
        val activity = launchApp()
        activity.openCredentialManager()
        // The dialog appears only after the prompt succeeds, and the result is delivered through
        // the main looper.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        ShadowLooper.idleMainLooper()
        // Entered in international form. The assertions below expect the local form 08031234567,
        // so the save path normalises the number.
        compose.onNodeWithText("Phone").performTextInput("+2348031234567")
        compose.onNodeWithText("Password").performTextInput("s3cret")
        compose.onNodeWithText("Save").performClick()
        compose.waitForIdle()

        val webView = activity.webView()
        // Page callbacks are called directly, so the app's start-then-finish handling for the
        // login URL is what produces the fill script.
        activity.webViewClient().onPageStarted(webView, "https://afrisub.com.ng/mobile/login", null)
        activity.webViewClient().onPageFinished(webView, "https://afrisub.com.ng/mobile/login")
        compose.waitForIdle()
        val script = shadowOf(webView).lastEvaluatedJavascript
        // The script itself is the failure message, so a mismatch prints what was injected.
        assertTrue(script, script.contains("\"phone\":\"08031234567\""))
        val json = JSONObject(activity.bridge().getCredentialsJson())
        assertEquals("08031234567", json.getString("phone"))
        assertEquals("s3cret", json.getString("password"))

        // Dashboard is not an autofill page. The new script must not contain the number, and the
        // bridge must report an empty password.
        activity.webViewClient().onPageStarted(webView, "https://afrisub.com.ng/mobile/dashboard", null)
        activity.webViewClient().onPageFinished(webView, "https://afrisub.com.ng/mobile/dashboard")
        compose.waitForIdle()
        assertFalse(shadowOf(webView).lastEvaluatedJavascript.contains("08031234567"))
        assertEquals("", JSONObject(activity.bridge().getCredentialsJson()).getString("password"))
    }

    @Test
    fun autofillIsAuthorisedOnTheSiteFormsOnly() {
        val bridge = launchApp().bridge()
        val cases = listOf(
            "https://afrisub.com.ng/mobile/login" to true,
            "https://afrisub.com.ng/mobile/register/" to true,
            "https://AFRISUB.com.ng/Mobile/Recovery" to true,
            "https://www.afrisub.com.ng/mobile/login?next=home" to true,
            "https://shop.afrisub.com.ng/mobile/login" to false,
            "https://example.org/mobile/login" to false,
            "https://afrisub.com.ng/mobile/dashboard" to false,
            "" to false,
            "   " to false,
            "not a url" to false
        )
        assertFalse(AutofillManager.isAutofillAuthorized(null))
        for ((url, allowed) in cases) {
            // The URL is the assertion message, so a failure names its case. The static rule and
            // the bridge must agree on every URL.
            assertEquals(url, allowed, AutofillManager.isAutofillAuthorized(url))
            assertEquals(url, allowed, bridge.isAutofillAllowedForUrl(url))
        }
    }
}
