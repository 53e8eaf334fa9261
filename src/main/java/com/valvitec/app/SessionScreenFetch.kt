package com.valvitec.app

// Fetches the current screen of a session from the hub.
internal class SessionScreenFetch(private val api: HubApi, private val sessionId: String) {
    /**
     * Failures from api.screen are not caught here and reach the caller.
     */
    suspend fun fetch(): ScreenView = api.screen(sessionId)
}
