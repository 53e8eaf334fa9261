package com.valvitec.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.font.FontWeight
import androidx.test.core.app.ApplicationProvider
import com.valvitec.stubs.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app as it starts: through AppHost, on the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var host: AppHost

    @Before fun launch() { host = AppHost() }

    @After fun close() = host.close()

    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = compose.waitUntil(10_000) { shown(text, substring = true) }

    private fun enroll(token: String) {
        compose.onNodeWithText("Owner token").performTextInput(token)
        compose.onNodeWithText("Enroll passkey").performClick()
    }

    private fun signIn() {
        enroll(host.ownerToken)
        waitFor("Passkey enrolled — now log in.")
        compose.onNodeWithText("Log in with passkey").performClick()
        waitFor("Log out")
    }

    @Test fun startsOnTheLoginScreen() {
        compose.onNodeWithText("Log in with passkey").assertIsEnabled()
        compose.onNodeWithText("Enroll passkey").assertIsNotEnabled()
    }

    private val store by lazy { AuthStore(ApplicationProvider.getApplicationContext()) }

    @Test fun enrollsThenLogsInWithThePasskey() {
        signIn()
        assertEquals(store.deviceId, host.hub.lastDevice)
        assertTrue(store.accessToken!!.startsWith("amx_at_") && store.refreshToken!!.startsWith("amx_rt_"))
        compose.waitUntil(10_000) { shown("owner") } // the role from /whoami
        host.activity.recreate() // with the tokens stored, the app opens on the fleet
        waitFor("Log out")
    }

    @Test fun failuresSayWhy() {
        compose.onNodeWithText("Log in with passkey").performClick()
        waitFor("Login failed: no passkey")
        enroll("amx_rt_revoked")
        waitFor("Enroll failed: /auth/refresh: HTTP 401")
    }

    @Test fun anExpiredAccessTokenIsRotatedOnceAndTheCallRetried() {
        signIn()
        val spent = store.refreshToken
        store.accessToken = "amx_at_expired"
        compose.waitUntil(10_000) { store.refreshToken != spent }
        val calls = host.hub.calls.map { it.substringBefore(' ') }
        assertEquals(2, calls.count { it == "/auth/refresh" }) // enrollment's exchange, then this rotation
        compose.waitUntil(10_000) { host.hub.calls.size > calls.lastIndexOf("/auth/refresh") + 1 }
        assertEquals("/fleet", host.hub.calls[calls.lastIndexOf("/auth/refresh") + 1].substringBefore(' '))
    }

    @Test fun fleetShowsHostsAndUsageCreatesSessionsAndLogsOut() {
        signIn()
        waitFor("build-01")
        listOf("5h 42%", "· 7d 91%", "5h 75%", "· 7d 12%", "usage read failed: HTTP 429", "· ⚠ Codex", "lab-03")
            .forEach { compose.onNodeWithText(it).assertExists() }
        compose.onAllNodesWithText("New session")[0].performClick()
        compose.onNodeWithText("Name").performTextInput("build")
        compose.onNodeWithText("Create").assertIsNotEnabled()
        compose.onNodeWithText("Command line").performTextInput("make -j4 all")
        compose.onNodeWithText("Create").performClick()
        waitFor("Created ")
        val create = host.hub.calls.last { it.startsWith("/sessions/create") }
        assertTrue(create.endsWith("""{"edge_id":"edge-a","name":"build","executable":"make","arguments":["-j4","all"]}"""))
        waitFor("Waiting for input")
        listOf("build", "make", "Running").forEach { compose.onNodeWithText("Waiting for input").assertTextContains(it) }

        val device = store.deviceId
        compose.onNodeWithText("Log out").performClick()
        compose.onNodeWithText("Log in with passkey").assertExists()
        assertEquals(listOf(null, null, device), listOf(store.accessToken, store.refreshToken, store.deviceId))
    }

    @Test fun sessionScreenDrawsRepliesTakesKeysHistoryResizeAndStop() {
        signIn()
        val id = HubApi(host.hub.url, bearer = { store.accessToken }).createSession("edge-a", "shell", "bash", emptyList())
        waitFor("Waiting for input")
        compose.onNodeWithText("shell").performClick()
        waitFor("bash started")
        val banner = compose.onNodeWithText("bash started").fetchSemanticsNode().config[SemanticsProperties.Text][0]
        assertTrue(banner.spanStyles.any { it.item.color == Color(0xFF00CD00) && it.item.fontWeight == FontWeight.Bold })
        compose.waitUntil(10_000) { host.hub.calls.any { it.startsWith("/sessions/$id/resize {\"columns\":") } }
        // Each respond carries the guard of the screen seen at the press.
        fun assertGuarded(field: String, version: Int) = assertTrue(Regex(
            """/respond/$id \{$field,"fingerprint":"[0-9a-f]{64}","screen_version":$version}""",
        ).matches(host.hub.calls.last { it.startsWith("/respond/") }))

        compose.onNodeWithText("Reply").performTextInput("ls")
        compose.onNodeWithText("Send").performClick()
        waitFor("Delivered · screen version 2")
        assertGuarded(""""text":"ls"""", 1)
        waitFor("$ ls")
        compose.onNodeWithText("⏎").performClick()
        waitFor("Delivered · screen version 3")
        assertGuarded(""""key":"Enter"""", 2)

        compose.waitUntil(10_000) { !shown("$ ls") } // Enter moved the line into the scrollback
        compose.onNodeWithText("History").performClick()
        compose.waitUntil(10_000) { shown("$ ls") }
        compose.onNodeWithText("History").performClick()
        compose.waitUntil(10_000) { host.hub.calls.any { it.startsWith("/screen/$id/scrollback?limit=400") } }
        assertTrue(host.hub.calls.any { it.startsWith("/screen/$id/scrollback?limit=200") })

        compose.onNodeWithText("Stop").performClick()
        waitFor("Stale: workload exited")
        compose.onNodeWithText("Back").performClick()
        waitFor("■ finished")
    }
}
