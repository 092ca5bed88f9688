/*
 * Decides whether a WebView page may receive stored credentials and builds the script that fills
 * them in. isAutofillAuthorized accepts only two hosts and three mobile paths. buildAutofillScript
 * embeds the credentials as a JSON literal in a self-running JavaScript function. That function
 * finds matching inputs, writes values while leaving fields marked as user-edited alone, and
 * repeats the pass on timers and DOM changes so forms rendered later are also reached.
 */
package com.example.web

import android.net.Uri
import com.example.data.AfrisubCredentials
import org.json.JSONObject

object AutofillManager {
    
    /**
     * Checks whether the given URL is on the site's host and on a path that may be filled
     * @param url the WebView's current URL
     */
    fun isAutofillAuthorized(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        // Any exception while parsing counts as a refusal, so the check returns false instead of
        // throwing to its JavaScript caller.
        val uri = try {
            Uri.parse(url)
        } catch (e: Exception) {
            return false
        }

        // A URL with no host, such as a relative path, is refused. Lowercasing lets a mixed-case
        // host still match the two exact names, and other subdomains never pass.
        val host = uri.host?.lowercase() ?: return false
        if (host != "afrisub.com.ng" && host != "www.afrisub.com.ng") {
            return false
        }

        // Trailing slashes are dropped, so /mobile/login/ matches /mobile/login, while a bare /
        // becomes empty and matches nothing. Query and fragment are not part of the path, so
        // /mobile/login?x=1 is accepted.
        val path = uri.path?.trimEnd('/') ?: ""
        // Only these three pages may be filled
        return path.equals("/mobile/login", ignoreCase = true) ||
               path.equals("/mobile/register", ignoreCase = true) ||
               path.equals("/mobile/recovery", ignoreCase = true)
    }

    /**
     * Builds the JavaScript, injected into the WebView, that fills the forms
     */
    fun buildAutofillScript(creds: AfrisubCredentials): String {
        // These keys must match the payload fields the script reads: phone, password, email and
        // username.
        val payload = JSONObject()
        payload.put("phone", creds.phoneNumber)
        payload.put("password", creds.password)
        payload.put("email", creds.email)
        payload.put("username", creds.username)
        // JSONObject.toString escapes quotes and backslashes in the values, so the text can be
        // placed directly in the script as an object literal.
        val payloadJson = payload.toString()

        // The script returns at once when all four values are empty. fillField skips a field when
        // there is no value or the field is marked data-user-modified by the input and change
        // listeners. It also skips a field that already holds the value or holds other text the
        // script did not write. Inputs are matched by type, name or id, and on paths containing
        // login, identifier fields get the first non-empty of phone, username and email. With
        // phone empty and username set, for example, the username is used. Passes run at DOM
        // ready, after 400, 1200 and 2500 ms, and on every DOM change. Window and element flags
        // prevent a second observer or duplicate listeners.
        return """
      (function() {
        try {
          var payload = $payloadJson;
          if (!payload.phone && !payload.password && !payload.email && !payload.username) return;

          function setupTracker(el) {
            if (el._afrisubTracker) return;
            el._afrisubTracker = true;
            el.addEventListener('input', function() {
              el.setAttribute('data-user-modified', 'true');
            });
            el.addEventListener('change', function() {
              el.setAttribute('data-user-modified', 'true');
            });
          }

          function fillField(input, value) {
            if (!input || !value) return;
            setupTracker(input);
            // Strictly prohibit reverting or overriding manual entries
            if (input.getAttribute('data-user-modified') === 'true') return;
            if (input.value && input.value === value) return;
            if (input.value && input.value !== value && input.getAttribute('data-autofilled') !== 'true') return;

            input.value = value;
            input.setAttribute('data-autofilled', 'true');
            input.dispatchEvent(new Event('input', { bubbles: true, cancelable: true }));
            input.dispatchEvent(new Event('change', { bubbles: true, cancelable: true }));
          }

          function executeAutofill() {
            var allInputs = document.querySelectorAll('input');
            allInputs.forEach(setupTracker);

            var path = window.location.pathname || '';
            var isLogin = /login/i.test(path);
            var isRegister = /register/i.test(path);
            var isRecovery = /recovery/i.test(path);

            // Password fields
            if (payload.password) {
              var passwordInputs = document.querySelectorAll('input[type="password"]');
              passwordInputs.forEach(function(el) {
                fillField(el, payload.password);
              });
            }

            // Phone fields
            if (payload.phone) {
              var phoneInputs = document.querySelectorAll('input[type="tel"], input[name*="phone" i], input[id*="phone" i], input[name*="mobile" i], input[id*="mobile" i]');
              phoneInputs.forEach(function(el) {
                fillField(el, payload.phone);
              });
            }

            // Email fields
            if (payload.email) {
              var emailInputs = document.querySelectorAll('input[type="email"], input[name*="email" i], input[id*="email" i]');
              emailInputs.forEach(function(el) {
                fillField(el, payload.email);
              });
            }

            // Username fields
            if (payload.username) {
              var userInputs = document.querySelectorAll('input[name*="user" i], input[id*="user" i]');
              userInputs.forEach(function(el) {
                fillField(el, payload.username);
              });
            }

            // Specific login identifier field (which may accept Phone, Username, or Email)
            if (isLogin) {
              var loginIdentInputs = document.querySelectorAll('input[name="identity"], input[name="username"], input[name="login"], input[name="user_id"], input[placeholder*="Phone" i], input[placeholder*="User" i], input[placeholder*="Email" i]');
              loginIdentInputs.forEach(function(el) {
                if (el.type !== 'password') {
                  var bestId = payload.phone || payload.username || payload.email;
                  fillField(el, bestId);
                }
              });
            }
          }

          if (document.readyState === 'loading') {
            document.addEventListener('DOMContentLoaded', executeAutofill);
          } else {
            executeAutofill();
          }

          setTimeout(executeAutofill, 400);
          setTimeout(executeAutofill, 1200);
          setTimeout(executeAutofill, 2500);

          // Watch for dynamic form renderers
          if (window.MutationObserver && !window._afrisubObserver) {
            window._afrisubObserver = new MutationObserver(function() {
              executeAutofill();
            });
            window._afrisubObserver.observe(document.body || document.documentElement, {
              childList: true,
              subtree: true
            });
          }
        } catch (e) {
          console.error("Example autofill error", e);
        }
      })();
    """.trimIndent()
    }
}
