/*
 * Hosts the app's full-screen WebView, which starts on a bundled splash page, and plays an intro
 * sound until the splash reports that it has finished. When the page asks for the credential
 * manager, a biometric check runs first, and only a successful check sets the shared flag that
 * shows the Compose dialog. The dialog saves or clears values in the credential store, and the
 * store's flow pushes the new values back to both the WebView and the dialog.
 */
package com.example.ui

import android.content.Context
import android.media.MediaPlayer
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import com.example.R
import com.example.data.SecureCredentialStore
import com.example.security.BiometricSecurityManager
import com.example.ui.components.AfrisubWebView
import com.example.ui.credentials.CredentialManagerDialog
import com.example.ui.theme.AfrisubDarkBg

@Composable
fun AfrisubApp(
    activity: FragmentActivity,
    credentialStore: SecureCredentialStore,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Collecting the flow as state recomposes the WebView and the dialog whenever credentials are
    // saved or cleared.
    val credentials by credentialStore.credentialsFlow.collectAsState()

    // State to control showing the Jetpack Compose Credential Manager dialog
    val showCredentialDialog = remember { mutableStateOf(false) }

    // Audio player that plays the splash intro sound once
    val audioPlayer = remember {
        // Wrapped in remember, so every recomposition reuses the same player holder instead of
        // creating a new MediaPlayer.
        object {
            private var player: MediaPlayer? = null

            fun start(ctx: Context) {
                try {
                    // MediaPlayer.create returns null if the resource cannot be opened, in which
                    // case apply is skipped and player stays null.
                    player = MediaPlayer.create(ctx, R.raw.splash_intro)?.apply {
                        isLooping = false
                        start()
                    }
                } catch (e: Throwable) {
                    // Playback is optional; failures are ignored
                }
            }

            fun stop() {
                try {
                    player?.apply {
                        if (isPlaying) {
                            stop()
                        }
                        release()
                    }
                } catch (e: Throwable) {
                    // Releasing the player may fail; ignore
                }
                // Nulling the field makes a second stop call a no-op, which matters because both
                // onSplashFinished and onDispose call stop.
                player = null
            }
        }
    }

    // Play audio when composition starts
    LaunchedEffect(Unit) {
        audioPlayer.start(context)
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(AfrisubDarkBg)
            .statusBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        // Unified WebView
        AfrisubWebView(
            initialUrl = "file:///android_asset/splash-screen.html",
            credentials = credentials,
            onOpenCredentialManager = {
                activity.runOnUiThread {
                    // Runs on the UI thread so the biometric prompt is shown, and the dialog flag
                    // is written, from the main thread.
                    triggerCredentialManagerAuth(activity, showCredentialDialog)
                }
            },
            onSplashFinished = {
                audioPlayer.stop()
            },
            onCloseApp = {
                activity.finish()
            },
            modifier = Modifier.fillMaxSize()
        )

        // Render Credential Manager dialog popup if requested
        if (showCredentialDialog.value) {
            // Only reachable after a successful biometric check, and dismissing it clears the
            // flag, so reopening it needs a new check.
            CredentialManagerDialog(
                credentials = credentials,
                onSave = { phone, pass, email, user ->
                    credentialStore.saveCredentials(phone, pass, email, user)
                    Toast.makeText(context, "Credentials saved for autofill", Toast.LENGTH_SHORT).show()
                },
                onClear = {
                    credentialStore.clearCredentials()
                    Toast.makeText(context, "Credentials cleared", Toast.LENGTH_SHORT).show()
                },
                onDismiss = {
                    showCredentialDialog.value = false
                }
            )
        }
    }
    
    // Releases the player if the composable leaves composition before the splash finishes, so
    // playback does not outlive the screen.
    DisposableEffect(Unit) {
        onDispose {
            audioPlayer.stop()
        }
    }
}

private fun triggerCredentialManagerAuth(
    activity: FragmentActivity,
    showCredentialDialog: MutableState<Boolean>
) {
    // On failure, only a toast with the error is shown and the dialog flag stays false.
    BiometricSecurityManager.authenticate(
        activity = activity,
        onSuccess = {
            showCredentialDialog.value = true
        },
        onFailure = { errorMsg ->
            Toast.makeText(activity, "Security Check: $errorMsg", Toast.LENGTH_SHORT).show()
        }
    )
}
