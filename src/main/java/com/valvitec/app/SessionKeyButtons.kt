package com.valvitec.app

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Quick keys. Each press queues a key response carrying the prompt fingerprint and screen version
// of the screen seen at that moment.
internal class SessionKeyButtons(private val api: HubApi, private val sessionId: String,
                                  private val screen: MutableState<ScreenView?>,
                                  private val pendingAction: MutableState<(() -> RespondOutcome)?>) {
    @Composable
    fun FlowRowScope.Content() {
        for (s in KEYS) {
            // screen is left out of the keys on purpose: screen.value is read when clicked, not
            // when remembered.
            val onClick = remember(api, sessionId, s) {
                {
                    // Snapshot the screen at click time so the response targets what was shown then.
                    val view = screen.value
                    // Only queues the response. A null view sends null fingerprint and version.
                    pendingAction.value = { api.respondKey(sessionId, keyName(s), view?.attentionFingerprint, view?.screenVersion) }
                }
            }
            GhostButton(s, onClick = onClick)
        }
    }
}

// The quick keys' labels, in the order shown.
internal val KEYS = listOf("⏎", "↑", "↓", "←", "→", "Esc", "Tab")

// The hub's name of the key a label stands for, as HubApi.respondKey sends it.
internal fun keyName(label: String): String = when (label) {
    "⏎" -> "Enter"
    "↑" -> "Up"
    "↓" -> "Down"
    "←" -> "Left"
    "→" -> "Right"
    "Esc" -> "Escape"
    else -> label
}
