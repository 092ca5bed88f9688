/*
 * Gates access behind the system BiometricPrompt, accepting strong biometrics or the device
 * credential, and reports the outcome through the onSuccess and onFailure callbacks. If the device
 * has no enrollment, no hardware or needs a security update, it shows a toast and calls onSuccess
 * without prompting. Errors map cancellations to a fixed message and pass other error text
 * through, while single failed attempts are ignored. If building or showing the prompt throws, a
 * simpler prompt with a Cancel button is tried before failure is reported.
 */
package com.example.security

import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

object BiometricSecurityManager {

    fun authenticate(
        activity: FragmentActivity,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        val biometricManager = BiometricManager.from(activity)
        val authenticators =
            BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL

        // Any other result, such as BIOMETRIC_SUCCESS or hardware that is temporarily unavailable,
        // falls through to the prompt below.
        val canAuthenticate = biometricManager.canAuthenticate(authenticators)

        // When no biometrics are enrolled, there is no hardware, or a
        // security update is required, don't block access: show a notice
        // and proceed.
        if (canAuthenticate == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ||
            canAuthenticate == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE ||
            canAuthenticate == BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED
        ) {
            Toast.makeText(
                activity,
                "Device lock not configured. Proceeding with in-app security.",
                Toast.LENGTH_SHORT
            ).show()
            onSuccess()
            return
        }

        // Using the main executor means onSuccess and onFailure are always invoked on the UI
        // thread.
        val executor = ContextCompat.getMainExecutor(activity)
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                onSuccess()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                // User cancel, system cancel and the negative button all produce the same message,
                // so callers cannot tell them apart from the text.
                when (errorCode) {
                    BiometricPrompt.ERROR_USER_CANCELED,
                    BiometricPrompt.ERROR_CANCELED,
                    BiometricPrompt.ERROR_NEGATIVE_BUTTON -> {
                        onFailure("Authentication canceled.")
                    }
                    else -> {
                        onFailure(errString.toString())
                    }
                }
            }

            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                // A single failed attempt is not reported; the prompt stays open.
            }
        }

        try {
            val biometricPrompt = BiometricPrompt(activity, executor, callback)
            // Because DEVICE_CREDENTIAL is allowed, no negative button text is set; androidx
            // rejects that combination at build time.
            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle("Security Check")
                .setSubtitle("Authenticate to access Afrisub Credential Manager")
                .setDescription("Your stored credentials are encrypted and protected.")
                .setAllowedAuthenticators(authenticators)
                .build()
            biometricPrompt.authenticate(promptInfo)
        } catch (e: Exception) {
            // If the prompt can't be launched, fall back to a simple prompt
            // with a Cancel button rather than throwing into the caller.
            try {
                val fallbackPrompt = BiometricPrompt(activity, executor, callback)
                // This prompt leaves the authenticators at the library default, so it has to
                // supply negative button text to build.
                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Security Check")
                    .setSubtitle("Confirm identity to open Credential Manager")
                    .setNegativeButtonText("Cancel")
                    .build()
                // The same callback is reused, so results from the fallback pass through the same
                // success and error handling.
                fallbackPrompt.authenticate(promptInfo)
            } catch (inner: Exception) {
                // This is reached only when both prompts fail to launch. The message carries the
                // second exception's text, which may be null.
                onFailure("Security verification unavailable: ${inner.localizedMessage}")
            }
        }
    }
}
