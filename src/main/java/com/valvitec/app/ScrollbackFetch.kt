package com.valvitec.app

import androidx.compose.runtime.MutableState

// Fetches a session's scrollback from the hub, using the current history limit.
internal class ScrollbackFetch(private val api: HubApi, private val sessionId: String,
                               private val histLimit: MutableState<Int>) {
    /**
     * Reads histLimit at call time, so a changed limit applies to the next fetch.
     */
    suspend fun fetch(): ScrollbackView = api.scrollback(sessionId, histLimit.value)
}
