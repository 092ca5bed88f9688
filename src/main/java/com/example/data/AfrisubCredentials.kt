/*
 * Holds the four credential fields, each defaulting to an empty string, and supplies the phone
 * normalization that runs before credentials are saved.
 */
package com.example.data

data class AfrisubCredentials(
    val phoneNumber: String = "",
    val password: String = "",
    val email: String = "",
    val username: String = ""
) {
    fun isConfigured(): Boolean {
        // True when any one field has non-whitespace text, so a default instance or one holding
        // only spaces counts as unconfigured.
        return phoneNumber.isNotBlank() || password.isNotBlank() || email.isNotBlank() || username.isNotBlank()
    }

    companion object {
        /**
         * Normalizes a Nigerian phone entry to a local number with a
         * leading "0".
         *
         * Trims the input and strips everything except digits and "+".
         * A leading "+234" is replaced by "0"; a leading "234" (typed
         * without "+") is replaced by "0" when the number is longer than
         * 10 characters. Anything else is returned as cleaned.
         */
        fun sanitizePhoneNumber(raw: String): String {
            // A plus sign survives cleaning wherever it appears, so "+234 801-234" becomes
            // "+234801234" before the prefix checks run.
            var cleaned = raw.trim().replace(Regex("[^0-9+]"), "")

            // Replace the country-code prefix with a local leading "0".
            if (cleaned.startsWith("+234")) {
                cleaned = cleaned.substring(4)
                cleaned = "0" + cleaned
            } else if (cleaned.startsWith("234") && cleaned.length > 10) {
                cleaned = cleaned.substring(3)
                cleaned = "0" + cleaned
            }

            return cleaned
        }
    }
}
