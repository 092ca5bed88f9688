/*
 * Robolectric tests for the credential dialog. One opens it behind a successful biometric prompt,
 * then saves, clears and closes it. The test checks the stored preferences and toasts at each
 * step. Others cover a device with no lock, which skips the prompt, and a cancelled prompt, which
 * opens nothing. The last test pins phone-number normalisation.
 */
package com.example

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.util.Base64
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.data.AfrisubCredentials
import com.example.data.AfrisubCredentials.Companion.sanitizePhoneNumber
import com.example.data.SecureCredentialStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CredentialManagerTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun savesClearsAndClosesAfterAuthentication() {
        // Seeded before launch, so the dialog must show these values when it opens.
        SecureCredentialStore(context).saveCredentials("08011112222", "old-pass", "old@mail.ng", "olduser")
        val activity = launchApp()
        activity.openCredentialManager()
        // Asking is not enough: the dialog stays hidden until the prompt is answered.
        compose.onNodeWithText("Credential Manager").assertDoesNotExist()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        ShadowLooper.idleMainLooper()

        compose.onNodeWithText("08011112222").assertIsDisplayed()
        compose.onNodeWithText("old@mail.ng").assertIsDisplayed()
        compose.onNodeWithText("olduser").assertIsDisplayed()
        // Every entry is padded with spaces, and the phone has +234 and spaces. The assertions
        // below show that saving trims all fields and turns " +234 803 123 4567 " into
        // 08031234567.
        for ((label, entry) in listOf(
            "Phone" to " +234 803 123 4567 ", "Password" to " s3cret ",
            "Email" to " ada@mail.ng ", "Username" to " ada "
        )) {
            // Clearing first matters. Without it the typed text would join the seeded value
            // already in the field.
            compose.onNodeWithText(label).performTextClearance()
            compose.onNodeWithText(label).performTextInput(entry)
        }
        compose.onNodeWithText("Save").performClick()
        compose.waitForIdle()

        assertEquals("Credentials saved for autofill", ShadowToast.getTextOfLatestToast())
        val prefs = context.getSharedPreferences("afrisub_secure_credentials", Context.MODE_PRIVATE)
        // Reads one raw preference and Base64-decodes it, to check the value under each key
        // directly.
        fun stored(key: String) = String(Base64.decode(prefs.getString(key, null), Base64.NO_WRAP))
        assertEquals("08031234567", stored("sec_field_phone"))
        assertEquals("s3cret", stored("sec_field_password"))
        assertEquals("ada@mail.ng", stored("sec_field_email"))
        assertEquals("ada", stored("sec_field_username"))
        // A fresh store reads the same values, so the save reached persistent storage and not only
        // memory.
        assertEquals(
            AfrisubCredentials("08031234567", "s3cret", "ada@mail.ng", "ada"),
            SecureCredentialStore(context).getCredentials()
        )

        // The dialog is still open after Save, so Clear is pressed in the same session.
        compose.onNodeWithText("Clear").performClick()
        compose.waitForIdle()
        assertEquals("Credentials cleared", ShadowToast.getTextOfLatestToast())
        assertEquals(AfrisubCredentials(), SecureCredentialStore(context).getCredentials())
        // An empty map shows that Clear removes every key rather than blanking the values.
        assertEquals(emptyMap<String, Any>(), prefs.all)

        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithText("Credential Manager").assertDoesNotExist()
    }

    @Test
    fun withoutDeviceLockNoticeShowsAndDialogOpens() {
        // Makes the device report that it cannot authenticate, which the app treats as having no
        // device lock.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        val activity = launchApp()
        activity.openCredentialManager()

        // With no lock, the app shows this notice and opens the dialog at once, with no prompt to
        // answer.
        assertEquals("Device lock not configured. Proceeding with in-app security.", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Credential Manager").assertIsDisplayed()
    }

    @Test
    fun cancelledPromptOpensNothing() {
        val activity = launchApp()
        activity.openCredentialManager()
        // A user cancel ends the session with an error. Only a toast follows, and no dialog.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        ShadowLooper.idleMainLooper()

        assertEquals("Security Check: Authentication canceled.", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Credential Manager").assertDoesNotExist()
        compose.onNodeWithText("Save").assertDoesNotExist()
    }

    @Test
    fun phoneNumbersBecomeLocalNumbers() {
        // With a +234 or 234 country prefix, the prefix becomes a leading 0. For example,
        // 2348031234567 drops 234 and gains 0, giving 08031234567.
        assertEquals("08031234567", sanitizePhoneNumber("+2348031234567"))
        assertEquals("08031234567", sanitizePhoneNumber("2348031234567"))
        // A short number that merely starts with 234 is kept as it is.
        assertEquals("2341234", sanitizePhoneNumber("2341234"))
        // Spaces, brackets and dashes are stripped, leaving only the digits.
        assertEquals("08031234567", sanitizePhoneNumber(" (0803) 123-4567 "))
        assertEquals("", sanitizePhoneNumber(""))
    }
}
