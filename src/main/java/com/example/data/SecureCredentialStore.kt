/*
 * Persists the four credential fields as Base64 strings in private SharedPreferences and mirrors
 * the current set in a StateFlow. The store reads from disk only once, at construction.
 * saveCredentials sanitizes and trims the input, writes it, then publishes the same object.
 * clearCredentials removes the keys and publishes an empty instance. getCredentials returns the
 * in-memory value and never reads the preferences again.
 */
package com.example.data

import android.content.Context
import android.util.Base64
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class SecureCredentialStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    
    /**
     * Property initializers run in declaration order, so prefs must stay declared above this line
     * for loadCredentials to find it ready during construction.
     */
    private val _credentialsFlow = MutableStateFlow<AfrisubCredentials>(loadCredentials())
    val credentialsFlow = _credentialsFlow.asStateFlow()

    fun getCredentials(): AfrisubCredentials {
        return _credentialsFlow.value
    }

    fun saveCredentials(phoneNumber: String, password: String, email: String, username: String) {
        val sanitizedPhone = AfrisubCredentials.sanitizePhoneNumber(phoneNumber)
        val creds = AfrisubCredentials(
            phoneNumber = sanitizedPhone,
            password = password.trim(),
            email = email.trim(),
            username = username.trim()
        )

        // apply() writes asynchronously, and the flow is updated straight after, without waiting
        // for the disk commit.
        prefs.edit()
            .putString(KEY_PHONE, encrypt(creds.phoneNumber))
            .putString(KEY_PASSWORD, encrypt(creds.password))
            .putString(KEY_EMAIL, encrypt(creds.email))
            .putString(KEY_USERNAME, encrypt(creds.username))
            .apply()

        _credentialsFlow.value = creds
    }

    fun clearCredentials() {
        prefs.edit()
            .remove(KEY_PHONE)
            .remove(KEY_PASSWORD)
            .remove(KEY_EMAIL)
            .remove(KEY_USERNAME)
            .apply()
        _credentialsFlow.value = AfrisubCredentials()
    }

    private fun loadCredentials(): AfrisubCredentials {
        // A missing key reads as an empty string, which decrypt returns unchanged, so a fresh
        // install yields a default, unconfigured AfrisubCredentials.
        val phone = decrypt(prefs.getString(KEY_PHONE, "") ?: "")
        val pass = decrypt(prefs.getString(KEY_PASSWORD, "") ?: "")
        val email = decrypt(prefs.getString(KEY_EMAIL, "") ?: "")
        val username = decrypt(prefs.getString(KEY_USERNAME, "") ?: "")
        return AfrisubCredentials(phone, pass, email, username)
    }

    // Base64 encoding only; this is not real encryption.
    private fun encrypt(input: String): String {
        if (input.isEmpty()) return ""
        return try {
            Base64.encodeToString(input.toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)
        } catch (e: Exception) {
            // If encoding fails, the plain input is stored instead of its Base64 form.
            input
        }
    }

    private fun decrypt(input: String): String {
        if (input.isEmpty()) return ""
        return try {
            // Base64.decode throws on text that is not valid Base64. In that case the raw stored
            // string is returned as the field value.
            String(Base64.decode(input, Base64.NO_WRAP), StandardCharsets.UTF_8)
        } catch (e: Exception) {
            input
        }
    }

    companion object {
        private const val PREFS_NAME = "afrisub_secure_credentials"
        private const val KEY_PHONE = "sec_field_phone"
        private const val KEY_PASSWORD = "sec_field_password"
        private const val KEY_EMAIL = "sec_field_email"
        private const val KEY_USERNAME = "sec_field_username"
    }
}
