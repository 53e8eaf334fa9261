package com.valvitec.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.valvitec.stubs.AppHost
import org.junit.After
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

    @Test fun startsOnTheLoginScreen() {
        compose.onNodeWithText("Log in with passkey").assertIsEnabled()
        compose.onNodeWithText("Enroll passkey").assertIsNotEnabled()
    }
}
