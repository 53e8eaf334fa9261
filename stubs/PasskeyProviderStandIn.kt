/*
 * AppHost names this class in service meta-data. A create stores the new id under the request's rp
 * id, replacing any earlier one, and a get looks it up by rpId. A get before any create, or for
 * another relying party, fails with NoCredentialException.
 */
package com.valvitec.stubs

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import org.json.JSONObject
import java.security.SecureRandom
import java.util.Base64

/**
 * Stand-in for the phone's passkey provider (Credential Manager has none under Robolectric).
 * Create makes a credential id, keeps it for the request's relying party and answers with
 * registration JSON; get answers with assertion JSON for the kept id. Both carry clientDataJSON
 * with the request's challenge. No keys and no signatures.
 */
class PasskeyProviderStandIn(context: Context) : CredentialProvider {
    private val kept = context.getSharedPreferences("passkey_provider_stand_in", Context.MODE_PRIVATE)

    override fun isAvailableOnDevice() = true

    override fun onCreateCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: java.util.concurrent.Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        val options = JSONObject((request as CreatePublicKeyCredentialRequest).requestJson)
        val id = b64(ByteArray(16).also(SecureRandom()::nextBytes))
        kept.edit().putString(options.getJSONObject("rp").getString("id"), id).apply()
        val response = JSONObject().put("clientDataJSON", clientData("webauthn.create", options))
            .put("attestationObject", b64(id.toByteArray()))
        // The executor and cancellation signal are ignored, and the callback runs at once on the
        // calling thread rather than through the given executor.
        callback.onResult(CreatePublicKeyCredentialResponse(credential(id, response)))
    }

    override fun onGetCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: java.util.concurrent.Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetPublicKeyCredentialOption>().first()
        val options = JSONObject(option.requestJson)
        val id = kept.getString(options.optString("rpId"), null)
            ?: return callback.onError(NoCredentialException("no passkey for ${options.optString("rpId")}"))
        val response = JSONObject().put("clientDataJSON", clientData("webauthn.get", options))
        callback.onResult(GetCredentialResponse(PublicKeyCredential(credential(id, response))))
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?,
        executor: java.util.concurrent.Executor, callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = callback.onResult(null)

    private fun clientData(type: String, options: JSONObject) = b64(
        JSONObject().put("type", type).put("challenge", options.getString("challenge"))
            .put("origin", "android:apk-key-hash:stand-in").toString().toByteArray(),
    )

    private fun credential(id: String, response: JSONObject) = JSONObject().put("id", id).put("rawId", id)
        .put("type", "public-key").put("response", response).toString()

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
