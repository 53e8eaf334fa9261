package com.valvitec.app

import org.json.JSONArray
import org.json.JSONObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Thin, typed HTTP client for the service-hub. Uses an injectable [OkHttpClient].
 * When the [bearer] provider is non-null, attaches Authorization: Bearer to every request.
 * On a 401, if a refresh_token is stored in [store], the client serializes a refresh → retry once under a rotation lock.
 */
open class HubApi(
    private val baseUrl: String,
    private val client: OkHttpClient = OkHttpClient(),
    private val bearer: TokenSupplier? = null,
    private val store: AuthStore? = null,
) {
    /**
     * A single private monitor per instance, so concurrent 401s queue behind one refresh.
     */
    private val rotateLock = Any()

    private fun authed(builder: Request.Builder, explicit: String? = null): Request.Builder {
        val token = explicit ?: bearer?.current()
        if (token != null) builder.header("Authorization", "Bearer $token")
        return builder
    }

    /**
     * Fire [path] with optional explicit token. On 401 without explicit token and a stored
     * refresh_token, rotate once under the rotation lock then retry.
     */
    private fun send(path: String, explicit: String?, json: String?): String {
        // Captured before the first attempt so rotate can tell whether another thread has already
        // replaced the stored access token since this request went out.
        val tokenBefore = if (explicit == null) bearer?.current() else explicit
        var resp = sendFire(path, explicit, json)
        // Only calls without an explicit token are retried, and at most once; an explicit-token
        // 401 surfaces as an error below.
        if (resp.code == 401 && explicit == null && store?.refreshToken != null) {
            // The 401 response is closed before a second attempt so its connection is released; a
            // copy of its body stays for the error when the rotation fails.
            val unauthorized = resp.newBuilder().body(resp.peekBody(Long.MAX_VALUE)).build()
            resp.close()
            resp = if (rotate(tokenBefore)) sendFire(path, explicit, json) else unauthorized
        }
        resp.use {
            // Any non-2xx status throws IllegalStateException carrying the path, the status and
            // the response body.
            if (!it.isSuccessful) error("$path: HTTP ${it.code}: ${it.body?.string().orEmpty()}")
            return it.body?.string() ?: error("$path: empty body")
        }
    }

    /** Single HTTP attempt (GET when json is null, else POST). No retry on 401. */
    private fun sendFire(path: String, explicit: String?, json: String?): Response {
        val builder = Request.Builder().url(baseUrl + path)
        // With no body the builder stays a GET.
        if (json != null) builder.post(json.toRequestBody("application/json".toMediaType()))
        return client.newCall(authed(builder, explicit).build()).execute()
    }

    /** Rotate the refresh token exactly once, serialized. Returns true if tokens are usable. */
    private fun rotate(staleAccess: String?): Boolean {
        val s = store ?: return false
        synchronized(rotateLock) {
            // If the stored access token no longer matches the one this request used, another
            // rotation has already finished, so the caller just retries without spending the
            // refresh token again.
            if (s.accessToken != staleAccess) return true // another thread already rotated
            val rt = s.refreshToken ?: return false
            val body = JSONObject().put("refresh_token", rt).toString()
                .toRequestBody("application/json".toMediaType())
            // Sent directly rather than through send, so this request carries no Authorization
            // header and a 401 here cannot re-enter rotate while the lock is held.
            val r = client.newCall(Request.Builder().url("$baseUrl/auth/refresh").post(body).build()).execute()
            return r.use { resp ->
                if (!resp.isSuccessful) return false
                // A missing access_token or refresh_token makes getString throw, which propagates
                // out of the synchronized block and leaves the stored tokens unchanged.
                val j = JSONObject(resp.body?.string() ?: return false)
                s.setTokens(j.getString("access_token"), j.getString("refresh_token"))
            }
        }
    }

    private fun get(path: String): String = send(path, null, null)

    private fun post(path: String, json: String): String = send(path, null, json)

    open fun hosts(): List<EdgeView> = HubJson.parseHosts(get("/fleet"))

    open fun screen(sessionId: String): ScreenView = HubJson.parseScreen(get("/screen/$sessionId"))

    open fun scrollback(sessionId: String, limit: Int): ScrollbackView =
        HubJson.parseScrollback(get("/screen/$sessionId/scrollback?limit=$limit"))

    open fun lifecycle(sessionId: String, action: String): RespondOutcome {
        val body = JSONObject().put("action", action).toString()
        return HubJson.parseRespond(post("/lifecycle/$sessionId", body))
    }

    /**
     * Create a session on the target edge through the hub.
     * Returns the id of the new session.
     *
     * @param edgeId The target edge host id (e.g., "edge-http").
     * @param name The human-facing session name.
     * @param executable The command to run (e.g., "/bin/bash").
     * @param arguments Command-line arguments.
     */
    open fun createSession(edgeId: String, name: String, executable: String, arguments: List<String>): String {
        val body = JSONObject()
            .put("edge_id", edgeId)
            .put("name", name)
            .put("executable", executable)
            .put("arguments", JSONArray(arguments))
            .toString()
        return HubJson.parseCreate(post("/sessions/create", body))
    }

    open fun resize(sessionId: String, columns: Int, rows: Int): RespondOutcome {
        val body = JSONObject().put("columns", columns).put("rows", rows).toString()
        return HubJson.parseRespond(post("/sessions/$sessionId/resize", body))
    }

    /** Identity probe: the role the hub attributes to the presented bearer. Throws if the hub reports an error. */
    open fun whoami(): String {
        val j = JSONObject(get("/whoami"))
        val err = j.optString("error")
        // optString returns "" for an absent key, so a missing "error" passes, and a missing
        // "role" returns "".
        if (err.isNotEmpty()) error(err)
        return j.optString("role")
    }

    /**
     * Respond by typed text. When [fingerprint] has 64 characters it is sent, together with
     * [screenVersion] if given, as an attention guard.
     */
    open fun respondText(
        sessionId: String,
        text: String,
        fingerprint: String? = null,
        screenVersion: Long? = null,
    ): RespondOutcome =
        HubJson.parseRespond(
            post("/respond/$sessionId", guardedBody(JSONObject().put("text", text), fingerprint, screenVersion)),
        )

    /**
     * Respond via a single named key (e.g. "Enter", "Left", "Right").
     * Binds the same attention guard as [respondText].
     */
    open fun respondKey(
        sessionId: String,
        key: String,
        fingerprint: String? = null,
        screenVersion: Long? = null,
    ): RespondOutcome =
        HubJson.parseRespond(
            post("/respond/$sessionId", guardedBody(JSONObject().put("key", key), fingerprint, screenVersion)),
        )

    /** Splice the attention-guard fields onto a respond body (only for a 64-character fingerprint). */
    private fun guardedBody(base: JSONObject, fingerprint: String?, screenVersion: Long?): String {
        // Any other length drops the guard entirely. For example, a 63-character fingerprint
        // yields just {"text": ...}, and screenVersion is never sent without a fingerprint.
        if (fingerprint != null && fingerprint.length == 64) {
            base.put("fingerprint", fingerprint)
            if (screenVersion != null) base.put("screen_version", screenVersion)
        }
        return base.toString()
    }

    /** WebAuthn registration — begin: posts an empty JSON object, returns the response body. */
    fun webauthnRegisterBegin(): String = post("/auth/webauthn/register/begin", "{}")

    /** WebAuthn registration — complete: posts the PublicKeyCredential JSON, returns the response body. */
    fun webauthnRegisterComplete(credentialJson: String): String =
        post("/auth/webauthn/register/complete", credentialJson)

    /**
     * WebAuthn authentication — begin: posts an empty JSON object without a bearer,
     * returns the response body and the ceremony id header.
     */
    fun webauthnAuthenticateBegin(): Pair<String, String> {
        // Built without authed, so no bearer is attached even when one is configured.
        val req = Request.Builder()
            .url("$baseUrl/auth/webauthn/authenticate/begin")
            .post("{}".toRequestBody("application/json".toMediaType()))
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("authenticate/begin: HTTP ${resp.code}: ${resp.body?.string().orEmpty()}")
            // The ceremony id comes back in a header and has to be passed to
            // webauthnAuthenticateComplete.
            val ceremonyId = resp.header("x-valvitec-ceremony") ?: error("authenticate/begin: missing ceremony id")
            val body = resp.body?.string() ?: error("authenticate/begin: empty body")
            return Pair(body, ceremonyId)
        }
    }

    /**
     * WebAuthn authentication — complete: submits the assertion plus ceremony and device id headers.
     * Returns the response body. Throws on non-2xx.
     */
    fun webauthnAuthenticateComplete(credentialJson: String, ceremonyId: String, deviceId: String): String {
        val req = Request.Builder()
            .url("$baseUrl/auth/webauthn/authenticate/complete")
            .post(credentialJson.toRequestBody("application/json".toMediaType()))
            .header("x-valvitec-ceremony", ceremonyId)
            .header("x-valvitec-device", deviceId)
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("authenticate/complete: HTTP ${resp.code}: ${resp.body?.string().orEmpty()}")
            return resp.body?.string() ?: error("authenticate/complete: empty body")
        }
    }

    /**
     * Rotate the pair: posts a refresh token to /auth/refresh, returns the response body.
     * Throws on non-2xx.
     */
    fun refresh(refreshToken: String): String {
        val body = JSONObject().put("refresh_token", refreshToken).toString()
        // Goes through send with no explicit token, so the injected bearer is attached and a 401
        // can trigger the stored-token rotation.
        return postRaw("/auth/refresh", body)
    }

    /**
     * POST [json] to [path], optionally with an explicit bearer [token] override.
     * If [token] is null the injected [bearer] (if any) is used, same as other calls.
     */
    fun postRaw(path: String, json: String, token: String? = null): String = send(path, token, json)
}
