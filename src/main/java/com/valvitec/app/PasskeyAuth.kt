/*
 * Runs the passkey enrollment and login ceremonies against the hub. Each HubApi call runs on
 * Dispatchers.IO, while the Credential Manager prompts run on the caller's context because they
 * need the Activity. enroll first makes sure AuthStore holds owner tokens, then passes the begin
 * options to createCredential and posts the attestation back. login passes the begin options to
 * getCredential and stores the returned token pair. Failures from JSON parsing, casts or check
 * throw out of the suspend call instead of being returned as a status.
 */
package com.valvitec.app

import android.app.Activity
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Passkey ceremonies via the Credential Manager framework:
 * register/begin → androidx.credentials create → register/complete;
 * authenticate/begin → androidx.credentials get → authenticate/complete →
 * this-device access + refresh pair. Enrollment needs owner tokens to drive
 * begin/complete, so a pasted owner refresh token may first be exchanged.
 */
class PasskeyAuth(
    private val activity: Activity,
    private val api: HubApi,
    private val store: AuthStore,
) {
    private val cm = CredentialManager.create(activity)

    suspend fun enroll(pastedToken: String) {
        val optionsJson = withContext(Dispatchers.IO) {
            ensureOwnerTokens(pastedToken)
            api.webauthnRegisterBegin()
        }
        // If the begin response wraps the options under publicKey, only that object is passed on;
        // otherwise the whole response is treated as the options.
        val publicKeyJson = JSONObject(optionsJson).optJSONObject("publicKey")?.toString()
            ?: JSONObject(optionsJson).toString()
        val request = CreatePublicKeyCredentialRequest(requestJson = publicKeyJson)
        val response = cm.createCredential(activity, request) as CreatePublicKeyCredentialResponse
        withContext(Dispatchers.IO) { api.webauthnRegisterComplete(response.registrationResponseJson) }
    }

    private fun ensureOwnerTokens(pasted: String) {
        // Tokens already in the store take priority: when both are present, the pasted value is
        // ignored.
        if (store.accessToken != null && store.refreshToken != null) return
        // A value with the amx_rt_ prefix is treated as a refresh token and exchanged for a new
        // pair. Anything else is stored as the access token unchanged, and refreshToken is left
        // untouched.
        if (pasted.startsWith("amx_rt_")) {
            val j = JSONObject(api.refresh(pasted))
            // setTokens reports whether the token pair was stored.
            check(store.setTokens(j.getString("access_token"), j.getString("refresh_token"))) {
                "token storage write failed (disk?) — retry enrollment"
            }
        } else {
            store.accessToken = pasted
        }
    }

    suspend fun login() {
        val (beginJson, ceremonyId) =
            withContext(Dispatchers.IO) { api.webauthnAuthenticateBegin() }
        val publicKeyJson = JSONObject(beginJson).optJSONObject("publicKey")?.toString()
            ?: JSONObject(beginJson).toString()
        val getRequest = GetCredentialRequest(listOf(GetPublicKeyCredentialOption(publicKeyJson)))
        val result = cm.getCredential(activity, getRequest)
        // The cast throws if the returned credential is not a passkey.
        val credential = result.credential as PublicKeyCredential
        val pairJson = withContext(Dispatchers.IO) {
            // Complete must get the ceremonyId returned by this same begin call.
            api.webauthnAuthenticateComplete(credential.authenticationResponseJson, ceremonyId, store.deviceId)
        }
        val j = JSONObject(pairJson)
        check(store.setTokens(j.getString("access_token"), j.getString("refresh_token"))) {
            "token storage write failed (disk?) — log in again"
        }
    }

    /**
     * Only AuthStore is cleared; this method makes no hub request.
     */
    fun logout() {
        store.clear()
    }
}
