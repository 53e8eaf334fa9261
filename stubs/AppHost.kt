package com.valvitec.stubs

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Bundle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valvitec.app.EdgeView
import com.valvitec.app.MainActivity
import com.valvitec.app.UsageView
import com.valvitec.app.UsageWindow
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import java.util.UUID

/**
 * The host's part of the start; Robolectric stands in for the phone. It installs the keystore
 * stand-in, registers the passkey provider stand-in the way a provider app is found (a service of
 * this package with the provider meta-data, the platform's credential service being off), starts
 * the hub stand-in on loopback with a fresh owner token, which it prints, and launches MainActivity
 * with the hub's address in the intent. The README's start and the UI tests come up through it.
 */
class AppHost(hosts: List<EdgeView> = sampleHosts()) : AutoCloseable {
    val ownerToken = "amx_rt_" + UUID.randomUUID()
    val hub = HubStandIn(ownerToken, hosts)
    val activity: ActivityScenario<MainActivity>

    init {
        KeystoreStandIn.install()
        val app = ApplicationProvider.getApplicationContext<Application>()
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = app.packageName
            name = "PasskeyProviderService"
            metaData = Bundle().apply {
                putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", PasskeyProviderStandIn::class.java.name)
            }
        })
        println("Hub stand-in at ${hub.url}; owner token: $ownerToken")
        activity = ActivityScenario.launch(Intent(app, MainActivity::class.java).putExtra("hub", hub.url))
    }

    override fun close() {
        activity.close()
        hub.close()
    }

    companion object {
        /** A host with variable usage windows, one with the fixed pair and usage errors, one without usage. */
        fun sampleHosts(): List<EdgeView> {
            val now = System.currentTimeMillis()
            val hour = 3_600_000L
            return listOf(
                EdgeView("edge-a", "build-01", emptyList(), UsageView(0.0, 0, 0.0, 0, error = "",
                    windows = listOf(UsageWindow("5h", 42.0, now + 2 * hour), UsageWindow("7d", 91.5, now + 80 * hour)))),
                EdgeView("edge-b", "gpu-02", emptyList(), UsageView(75.0, now + hour / 4, 12.0, now + 150 * hour,
                    error = "usage read failed: HTTP 429", codexError = "Codex usage unavailable")),
                EdgeView("edge-c", "lab-03", emptyList(), null),
            )
        }
    }
}
