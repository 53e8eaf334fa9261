package com.valvitec.app

import androidx.compose.runtime.MutableState

// Runs the passkey login ceremony, then calls onLoggedIn; any failure is shown in the status line.
internal class PasskeyLoginAction(private val passkey: PasskeyAuth, private val onLoggedIn: () -> Unit,
                                  private val busy: MutableState<Boolean>,
                                  private val status: MutableState<String?>, private val statusOk: MutableState<Boolean>) {
    suspend fun run() {
        // Clears any earlier message so it doesn't linger while the ceremony runs.
        busy.value = true; status.value = null
        try {
            // onLoggedIn runs only if login returns without throwing.
            passkey.login(); onLoggedIn()
        } catch (e: Exception) {
            status.value = "Login failed: ${e.describe()}"; statusOk.value = false
        }
        // Reached after success and after any caught Exception.
        busy.value = false
    }
}
