package com.valvitec.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON parsing in plain `org.json`.
 *
 * Optional sub-objects (`attention`, `usage`) are fetched via
 * `optJSONObject(...)`, which yields null both when the key is absent and when
 * its value is JSON `null`.
 */
object HubJson {

    fun parseHosts(body: String): List<EdgeView> {
        // The "edges" array and each edge's "edge_id" and "sessions" are required.
        // getJSONArray/getString throw JSONException when they are absent, whereas the opt* reads
        // fall back to "", 0 or null.
        val edges = JSONObject(body).getJSONArray("edges")
        return (0 until edges.length()).map { i ->
            val e = edges.getJSONObject(i)
            val edgeId = e.getString("edge_id")
            val sessArr = e.getJSONArray("sessions")
            val sessions = (0 until sessArr.length()).map { j ->
                val s = sessArr.getJSONObject(j)
                val att = s.optJSONObject("attention")
                // Every session carries its edge's id, so the flattened list from parseFleet still
                // records its host. A missing "session_id" throws.
                SessionView(
                    sessionId = s.getString("session_id"),
                    name = s.optString("name"),
                    busyState = s.optString("busy_state"),
                    edgeId = edgeId,
                    epoch = s.optLong("epoch"),
                    lifecycle = s.optString("lifecycle"),
                    captureHealth = s.optString("capture_health"),
                    foregroundExecutable = s.optString("foreground_executable"),
                    attention = att?.let {
                        AttentionView(
                            state = it.optString("state"),
                            kind = it.optString("kind"),
                            detector = it.optString("detector"),
                            summary = it.optString("summary"),
                        )
                    },
                )
            }
            val u = e.optJSONObject("usage")
            val usage = u?.let {
                // `windows` may be absent; it then falls back to an empty list.
                // The five-hour / seven-day fields are read regardless.
                val wins = it.optJSONArray("windows")?.let { arr ->
                    (0 until arr.length()).map { w ->
                        val o = arr.getJSONObject(w)
                        // A window without "utilization" reads as 0.0, and one without a reset
                        // time reads as 0.
                        UsageWindow(
                            label = o.optString("label"),
                            pct = o.optDouble("utilization", 0.0),
                            resetsAtMs = o.optLong("resets_at_unix_ms"),
                        )
                    }
                } ?: emptyList()
                // Missing error strings become "", not null, unlike in parseRespond.
                UsageView(
                    fiveHourPct = it.optDouble("five_hour_utilization", 0.0),
                    fiveHourResetsAtMs = it.optLong("five_hour_resets_at_unix_ms"),
                    sevenDayPct = it.optDouble("seven_day_utilization", 0.0),
                    sevenDayResetsAtMs = it.optLong("seven_day_resets_at_unix_ms"),
                    windows = wins,
                    error = it.optString("error"),
                    codexError = it.optString("codex_error"),
                )
            }
            EdgeView(edgeId, e.optString("hostname"), sessions, usage)
        }
    }

    /**
     * Hostnames and usage are dropped here. Sessions come edge by edge, each edge's sessions in
     * the hub's order.
     */
    fun parseFleet(body: String): List<SessionView> = parseHosts(body).flatMap { it.sessions }

    fun parseScreen(body: String): ScreenView {
        val o = JSONObject(body)
        // The mere presence of "error" throws, even with an empty message. parseCreate instead
        // ignores an empty one.
        if (o.has("error")) throw IllegalStateException(o.getString("error"))
        val arr = o.getJSONArray("rows")
        val rows = (0 until arr.length()).map { i -> arr.getString(i) }
        // styled_rows is optional; null when absent.
        val styledRows = o.optJSONArray("styled_rows")?.let { rowsArr ->
            (0 until rowsArr.length()).map { r ->
                val runs = rowsArr.getJSONArray(r)
                (0 until runs.length()).map { c ->
                    val run = runs.getJSONObject(c)
                    // An empty or absent "f"/"b" becomes null rather than an empty string, and a
                    // missing "a" reads as 0.
                    StyledRun(
                        text = run.optString("t"),
                        fg = run.optString("f").takeIf { it.isNotEmpty() },
                        bg = run.optString("b").takeIf { it.isNotEmpty() },
                        attrs = run.optInt("a"),
                    )
                }
            }
        }
        // Guarded-input fingerprint: kept only when the hub flagged it
        // available and the fingerprint is exactly 64 characters long.
        // Anything else (absent block, not available, wrong length) → null.
        val att = o.optJSONObject("attention")
        val guarded = att?.takeIf { it.optBoolean("guarded_input_available") }
        val fingerprint = guarded?.optString("fingerprint")
            ?.takeIf { it.length == 64 }
        // stale_reason is also dropped when it reads "null", which is the text org.json's
        // optString returns for a JSON null value.
        return ScreenView(
            epoch = o.optLong("epoch"),
            screenVersion = o.optLong("screen_version"),
            stale = o.optBoolean("stale"),
            staleReason = o.optString("stale_reason").takeIf { it.isNotEmpty() && it != "null" },
            rows = rows,
            columns = o.optInt("columns"),
            styledRows = styledRows,
            attentionFingerprint = fingerprint,
            // The attention block's own summary, if any.
            attentionSummary = att?.optString("summary")
                ?.takeIf { it.isNotEmpty() },
        )
    }

    fun parseScrollback(body: String): ScrollbackView {
        val o = JSONObject(body)
        if (o.has("error")) throw IllegalStateException(o.getString("error"))
        val arr = o.getJSONArray("lines")
        val lines = (0 until arr.length()).map { i -> arr.getString(i) }
        // A missing "total" reads as 0.
        return ScrollbackView(lines, o.optLong("total"))
    }

    /**
     * Parses a create-session response: a non-empty `error` throws; a `result`
     * other than "Done" throws with `detail` (or a fallback message); on
     * "Done" the `detail` is returned.
     */
    fun parseCreate(body: String): String {
        val o = JSONObject(body)
        val error = o.optString("error").takeIf { it.isNotEmpty() }
        if (error != null) throw IllegalStateException(error)
        val result = o.optString("result")
        val detail = o.optString("detail")
        if (result != "Done") {
            // For example, {"result":"Failed"} with no detail throws "create failed: Failed", and
            // a missing result gives "create failed: ".
            throw IllegalStateException(detail.ifEmpty { "create failed: $result" })
        }
        return detail
    }

    /**
     * Parses a respond response, surfacing `result`, `detail` and `error`
     * verbatim; empty or missing fields become null.
     */
    fun parseRespond(body: String): RespondOutcome {
        val o = JSONObject(body)
        return RespondOutcome(
            result = o.optString("result").takeIf { it.isNotEmpty() },
            detail = o.optString("detail").takeIf { it.isNotEmpty() },
            error = o.optString("error").takeIf { it.isNotEmpty() },
        )
    }
}
