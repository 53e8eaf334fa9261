package com.valvitec.app

import androidx.compose.runtime.MutableState

// Enrolls a passkey with the given token and reports the outcome in the status line.
internal class PasskeyEnrollAction(private val passkey: PasskeyAuth, private val token: String,
                                    private val busy: MutableState<Boolean>,
                                    private val status: MutableState<String?>, private val statusOk: MutableState<Boolean>) {
    suspend fun run() {
        // Clears the previous outcome before the attempt starts.
        busy.value = true; status.value = null
        try {
            // The success text and statusOk = true are set only after enroll returns normally.
            passkey.enroll(token); status.value = "Passkey enrolled — now log in."; statusOk.value = true
        } catch (e: Exception) {
            status.value = "Enroll failed: ${e.describe()}"; statusOk.value = false
        }
        // Cleared on both the success and the caught-failure path.
        busy.value = false
    }
}
