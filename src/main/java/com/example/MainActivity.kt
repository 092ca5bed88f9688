/*
 * Hosts the app's Compose UI: on creation it builds one SecureCredentialStore bound to this
 * activity and hands both to AfrisubApp inside the app theme.
 */
package com.example

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity
import com.example.data.SecureCredentialStore
import com.example.ui.AfrisubApp
import com.example.ui.theme.MyApplicationTheme

class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built on every onCreate, so a recreated activity gets a new store object.
        val credentialStore = SecureCredentialStore(this)
        setContent {
            MyApplicationTheme {
                AfrisubApp(this, credentialStore)
            }
        }
    }
}
