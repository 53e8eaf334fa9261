package com.valvitec.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // One AuthStore instance is shared by HubApi, PasskeyAuth and the UI.
        val store = AuthStore(this)
        // The token is passed as a lambda, so store.accessToken is read each time HubApi invokes
        // it rather than being fixed at construction.
        // The hub's address may come with the launching intent (extra "hub"), else the given one.
        val hubUrl = intent.getStringExtra("hub") ?: "https://hub.example"
        val api = HubApi(hubUrl, bearer = { store.accessToken }, store = store)
        val passkeys = PasskeyAuth(this, api, store)
        setContent {
            ValviTecTheme {
                Surface(
                    modifier = Modifier
                        .fillMaxSize()
                        .systemBarsPadding(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    Root(api = api, store = store, passkeys = passkeys)
                }
            }
        }
    }
}
