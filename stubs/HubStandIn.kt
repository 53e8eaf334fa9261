/*
 * dispatch handles every request under one lock, because MockWebServer may call it from several
 * threads. It logs the call and reads an empty body as an empty object. Refresh and passkey
 * sign-in are served before any bearer check. The bearer is then mapped to a role, and the
 * remaining paths are routed by segment, with the second segment naming the session. Tokens,
 * challenges, ceremonies, credentials and sessions live only in this instance's maps. Sign-in must
 * start with authenticateBegin, whose ceremony header has to come back on the complete call, and
 * the credential must have been registered earlier under a bearer whose role the new pair
 * inherits. Any other path whose second segment names no session gets 200 with an error, even if
 * the path itself is unknown; 404 comes only under a known session.
 */
package com.valvitec.stubs

import com.valvitec.app.EdgeView
import com.valvitec.app.UsageView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the session hub (a server that commands the hosts' sessions): an in-memory hub on
 * loopback, served by okhttp's MockWebServer, answering every path HubApi calls. Bearers are
 * checked (401 otherwise); /auth/refresh rotates a pair and revokes the refresh token spent. Hosts
 * and their usage come from whoever starts it, sessions from /sessions/create. A session's screen
 * is a banner and the line being typed: a respond appends text or a key, Enter moves the line into
 * the scrollback, and each change bumps screen_version and the 64-character attention
 * fingerprint, which a guarded respond must match. Passkeys: the challenge in clientDataJSON, the
 * ceremony id and a registered credential id are checked; no signature cryptography.
 */
class HubStandIn(ownerRefreshToken: String, private val hosts: List<EdgeView>) : Dispatcher(), AutoCloseable {
    private val server = MockWebServer().also {
        it.dispatcher = this
        it.start(InetAddress.getLoopbackAddress(), 0)
    }

    /** The address HubApi is given. */
    val url = server.url("/").toString().removeSuffix("/")

    /** Each call as "path?query body", in order. */
    val calls = CopyOnWriteArrayList<String>()

    /** The device id that the last login sent. */
    @Volatile var lastDevice: String? = null

    private val access = mutableMapOf<String, String>() // token → role
    private val refresh = mutableMapOf(ownerRefreshToken to "owner")
    private val registrations = mutableSetOf<String>() // open challenges
    private val ceremonies = mutableMapOf<String, String>() // ceremony id → challenge
    private val credentials = mutableMapOf<String, String>() // credential id → role
    private val sessions = linkedMapOf<String, Session>()

    private class Session(val id: String, val edgeId: String, val name: String, val command: String) {
        var lifecycle = "Running"
        var version = 1L
        var columns = 80
        var line = ""
        val scrollback = mutableListOf<String>()
        val running get() = lifecycle == "Running"
        fun rows() = listOf("\u001b[1;32m$command\u001b[0m started", "$ $line")
        fun fingerprint() = MessageDigest.getInstance("SHA-256").digest("$id/$version/${rows()}".toByteArray())
            .joinToString("") { "%02x".format(it) }
        fun attention(): JSONObject? = if (!running) null else JSONObject().put("state", "Open")
            .put("kind", "Input").put("detector", "prompt").put("summary", "Waiting for input")
            .put("guarded_input_available", true).put("fingerprint", fingerprint())
    }

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        val path = request.requestUrl!!.encodedPath
        val text = request.body.readUtf8()
        calls += "${request.path} $text"
        val body = if (text.isEmpty()) JSONObject() else JSONObject(text)
        when (path) {
            "/auth/refresh" -> return refresh.remove(body.optString("refresh_token"))?.let { ok(pair(it)) }
                ?: reply(401, failure("refresh token invalid or revoked"))
            "/auth/webauthn/authenticate/begin" -> return authenticateBegin()
            "/auth/webauthn/authenticate/complete" -> return authenticateComplete(request, body)
        }
        val role = access[request.getHeader("Authorization")?.removePrefix("Bearer ")]
            ?: return reply(401, failure("unauthorized"))
        val p = path.split("/").drop(1)
        val s = sessions[p.getOrNull(1)]
        return when {
            path == "/whoami" -> ok(JSONObject().put("role", role))
            path == "/fleet" -> ok(fleet())
            path == "/auth/webauthn/register/begin" -> registerBegin()
            path == "/auth/webauthn/register/complete" -> registerComplete(body, role)
            path == "/sessions/create" -> create(body)
            s == null -> ok(failure("no such session"))
            p == listOf("screen", s.id) -> ok(screen(s))
            p == listOf("screen", s.id, "scrollback") -> {
                val limit = request.requestUrl!!.queryParameter("limit")?.toIntOrNull() ?: 100
                ok(JSONObject().put("lines", JSONArray(s.scrollback.takeLast(limit))).put("total", s.scrollback.size))
            }
            p == listOf("respond", s.id) -> respond(s, body)
            p == listOf("lifecycle", s.id) && body.optString("action") == "Stop" -> {
                s.lifecycle = "WorkloadExited"; s.version++
                ok(JSONObject().put("result", "Done").put("detail", "stopped"))
            }
            p == listOf("lifecycle", s.id) -> ok(failure("unknown action: ${body.optString("action")}"))
            p == listOf("sessions", s.id, "resize") -> {
                s.columns = body.getInt("columns")
                ok(JSONObject().put("result", "Done").put("detail", "${s.columns} columns"))
            }
            else -> reply(404, failure("no such path: $path"))
        }
    }

    private fun pair(role: String): JSONObject {
        val a = "amx_at_" + token()
        val r = "amx_rt_" + token()
        access[a] = role
        refresh[r] = role
        return JSONObject().put("access_token", a).put("refresh_token", r)
    }

    private fun registerBegin(): MockResponse {
        val challenge = token().also { registrations += it }
        return ok(JSONObject().put("publicKey", JSONObject().put("challenge", challenge)
            .put("rp", JSONObject().put("id", RP_ID).put("name", "hub"))
            .put("user", JSONObject().put("id", token()).put("name", "owner").put("displayName", "Owner"))
            .put("pubKeyCredParams", JSONArray().put(JSONObject().put("type", "public-key").put("alg", -7)))))
    }

    private fun registerComplete(body: JSONObject, role: String): MockResponse {
        val client = clientData(body)
        if (client?.optString("type") != "webauthn.create" || !registrations.remove(client.optString("challenge"))) {
            return reply(400, failure("challenge mismatch"))
        }
        credentials[body.getString("id")] = role
        return ok(JSONObject().put("credential_id", body.getString("id")))
    }

    private fun authenticateBegin(): MockResponse {
        val ceremony = token()
        val challenge = token().also { ceremonies[ceremony] = it }
        return ok(JSONObject().put("publicKey", JSONObject().put("challenge", challenge).put("rpId", RP_ID)
            .put("allowCredentials", JSONArray()))).setHeader("x-valvitec-ceremony", ceremony)
    }

    private fun authenticateComplete(request: RecordedRequest, body: JSONObject): MockResponse {
        val challenge = ceremonies.remove(request.getHeader("x-valvitec-ceremony"))
            ?: return reply(401, failure("unknown ceremony"))
        val client = clientData(body)
        if (client?.optString("type") != "webauthn.get" || client.optString("challenge") != challenge) {
            return reply(401, failure("challenge mismatch"))
        }
        val role = credentials[body.optString("id")] ?: return reply(401, failure("unknown credential"))
        lastDevice = request.getHeader("x-valvitec-device") ?: return reply(400, failure("no device id"))
        return ok(pair(role))
    }

    private fun clientData(body: JSONObject) = runCatching {
        JSONObject(String(Base64.getUrlDecoder().decode(body.getJSONObject("response").getString("clientDataJSON"))))
    }.getOrNull()

    private fun fleet() = JSONObject().put("edges", JSONArray(hosts.map { h ->
        JSONObject().put("edge_id", h.edgeId).put("hostname", h.hostname).put("usage", h.usage?.let(::usage))
            .put("sessions", JSONArray(sessions.values.filter { it.edgeId == h.edgeId }.map { s ->
                JSONObject().put("session_id", s.id).put("name", s.name).put("epoch", 1)
                    .put("lifecycle", s.lifecycle).put("capture_health", "Healthy")
                    .put("foreground_executable", s.command.substringBefore(' ')).put("attention", s.attention())
            }))
    }))

    private fun usage(u: UsageView) = JSONObject()
        .put("five_hour_utilization", u.fiveHourPct).put("five_hour_resets_at_unix_ms", u.fiveHourResetsAtMs)
        .put("seven_day_utilization", u.sevenDayPct).put("seven_day_resets_at_unix_ms", u.sevenDayResetsAtMs)
        .put("error", u.error).put("codex_error", u.codexError)
        .put("windows", JSONArray(u.windows.map {
            JSONObject().put("label", it.label).put("utilization", it.pct).put("resets_at_unix_ms", it.resetsAtMs)
        }))

    private fun create(body: JSONObject): MockResponse {
        val edge = body.optString("edge_id")
        if (hosts.none { it.edgeId == edge }) return ok(failure("unknown edge: $edge"))
        val args = body.getJSONArray("arguments").let { a -> (0 until a.length()).map { a.getString(it) } }
        val s = Session(UUID.randomUUID().toString(), edge, body.optString("name"),
            (listOf(body.getString("executable")) + args).joinToString(" "))
        sessions[s.id] = s
        return ok(JSONObject().put("result", "Done").put("detail", s.id))
    }

    private fun screen(s: Session) = JSONObject().put("epoch", 1).put("screen_version", s.version)
        .put("stale", !s.running).put("stale_reason", if (s.running) JSONObject.NULL else "workload exited")
        .put("rows", JSONArray(s.rows())).put("columns", s.columns).put("attention", s.attention())

    private fun respond(s: Session, body: JSONObject): MockResponse {
        if (!s.running) return ok(JSONObject().put("result", "Refused").put("error", "session finished"))
        if (body.has("fingerprint") && (body.getString("fingerprint") != s.fingerprint() ||
                body.optLong("screen_version", s.version) != s.version)) {
            return ok(JSONObject().put("result", "Refused").put("error", "stale attention fingerprint"))
        }
        when (val key = body.optString("key")) {
            "" -> s.line += body.getString("text")
            "Enter" -> { s.scrollback += "$ ${s.line}"; s.line = "" }
            else -> s.line += "<$key>"
        }
        s.version++
        return ok(JSONObject().put("result", "Delivered").put("detail", "screen version ${s.version}"))
    }

    private fun failure(message: String) = JSONObject().put("error", message)

    private fun ok(json: JSONObject) = reply(200, json)

    private fun reply(code: Int, json: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(json.toString())

    private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(18).also(SecureRandom()::nextBytes))

    override fun close() = server.shutdown()

    private companion object {
        const val RP_ID = "localhost"
    }
}
