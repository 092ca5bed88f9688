/*
 * Shows a modal dialog with four text fields seeded from the stored credentials. Save hands the
 * edited text back to the caller, while Clear and Close only signal. The dialog persists nothing
 * itself. The caller stores or wipes the values and then passes new credentials, which re-seed the
 * fields through the keyed remember calls.
 */
package com.example.ui.credentials

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.data.AfrisubCredentials

@Composable
fun CredentialManagerDialog(
    credentials: AfrisubCredentials,
    onSave: (String, String, String, String) -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit
) {
    // Keyed on the stored values, so the fields show what Save or Clear left in the store.
    var phone by remember(credentials) { mutableStateOf(credentials.phoneNumber) }
    var password by remember(credentials) { mutableStateOf(credentials.password) }
    var email by remember(credentials) { mutableStateOf(credentials.email) }
    var username by remember(credentials) { mutableStateOf(credentials.username) }

    // A tap outside the dialog or the system back gesture calls onDismiss, the same as Close.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Credential Manager") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = phone, onValueChange = { phone = it }, label = { Text("Phone") })
                // Only the display is masked. The state and the value passed to onSave hold the
                // real text.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("Password") },
                    visualTransformation = PasswordVisualTransformation()
                )
                OutlinedTextField(value = email, onValueChange = { email = it }, label = { Text("Email") })
                OutlinedTextField(value = username, onValueChange = { username = it }, label = { Text("Username") })
            }
        },
        confirmButton = {
            Row {
                // Clear sends no field values. The fields empty only when the caller passes
                // cleared credentials back in.
                TextButton(onClick = onClear) { Text("Clear") }
                // The arguments are positional and all Strings, so their order must stay phone,
                // password, email, username. Text goes out exactly as typed, including any spaces.
                TextButton(onClick = { onSave(phone, password, email, username) }) { Text("Save") }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Close") }
        }
    )
}
