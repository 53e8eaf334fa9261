package com.valvitec.app

import androidx.test.core.app.ApplicationProvider
import com.valvitec.stubs.AppHost
import com.valvitec.stubs.HubStandIn
import com.valvitec.stubs.KeystoreStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** HubApi's rules against the hub stand-in, with the app's AuthStore. */
@RunWith(RobolectricTestRunner::class)
class HubApiTest {
    private val owner = "amx_rt_owner"
    private val hub = HubStandIn(owner, AppHost.sampleHosts())
    private lateinit var store: AuthStore

    @Before fun signIn() {
        KeystoreStandIn.install()
        store = AuthStore(ApplicationProvider.getApplicationContext())
        val pair = JSONObject(HubApi(hub.url).refresh(owner))
        store.setTokens(pair.getString("access_token"), pair.getString("refresh_token"))
    }

    @After fun close() = hub.close()

    private fun refreshes() = hub.calls.count { it.startsWith("/auth/refresh") }

    @Test fun noSecondRotationWhenTheStoredTokenAlreadyChanged() {
        var reads = 0
        // The request went out with an old token; another call has rotated since.
        val api = HubApi(hub.url, bearer = { if (reads++ < 2) "amx_at_old" else store.accessToken }, store = store)
        assertEquals("owner", api.whoami())
        assertEquals(1, refreshes()) // the sign-in's alone
    }

    @Test fun aFailedRotationSurfacesThePathAndStatus() {
        store.setTokens("amx_at_expired", "amx_rt_revoked")
        val api = HubApi(hub.url, bearer = { store.accessToken }, store = store)
        val e = assertThrows(IllegalStateException::class.java) { api.whoami() }
        assertEquals("/whoami: HTTP 401: {\"error\":\"unauthorized\"}", e.message)
        assertEquals("amx_rt_revoked", store.refreshToken)
    }

    @Test fun onlyA64CharacterFingerprintGuardsAndAStaleGuardIsRefused() {
        val api = HubApi(hub.url, bearer = { store.accessToken }, store = store)
        val id = api.createSession("edge-a", "s", "sh", emptyList())
        val seen = api.screen(id)
        fun lastBody() = hub.calls.last().substringAfter(' ')

        api.respondText(id, "a", seen.attentionFingerprint!!.drop(1), seen.screenVersion)
        assertEquals("{\"text\":\"a\"}", lastBody())
        assertEquals(RespondOutcome("Refused", null, "stale attention fingerprint"),
            api.respondKey(id, "Enter", seen.attentionFingerprint, seen.screenVersion))
        assertEquals("{\"key\":\"Enter\",\"fingerprint\":\"${seen.attentionFingerprint}\",\"screen_version\":1}", lastBody())
    }
}
