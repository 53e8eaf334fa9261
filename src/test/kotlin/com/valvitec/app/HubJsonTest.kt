package com.valvitec.app

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class HubJsonTest {
    @Test fun hostsWithAndWithoutUsageAndWindows() {
        val json = """{"edges":[
            {"edge_id":"a","hostname":"h-a","sessions":[{"session_id":"s1","name":"one","lifecycle":"Running",
              "attention":{"state":"Open","summary":"Approve?"}}],
             "usage":{"windows":[{"label":"5h","utilization":42.5,"resets_at_unix_ms":7},{"label":"x"}],"codex_error":"c"}},
            {"edge_id":"b","sessions":[{"session_id":"s2"}],
             "usage":{"five_hour_utilization":10,"five_hour_resets_at_unix_ms":5,"seven_day_utilization":20,
                      "seven_day_resets_at_unix_ms":6,"error":"e"}},
            {"edge_id":"c","sessions":[],"usage":null}]}"""
        val hosts = HubJson.parseHosts(json)
        assertEquals(listOf("a", "b", "c"), hosts.map { it.edgeId })
        val a = hosts[0]
        assertEquals("h-a", a.hostname)
        assertEquals(listOf(UsageWindow("5h", 42.5, 7), UsageWindow("x", 0.0, 0)), a.usage!!.windows)
        assertEquals("" to "c", a.usage!!.error to a.usage!!.codexError)
        assertEquals(AttentionView("Open", "", "", "Approve?"), a.sessions[0].attention)
        assertEquals(UsageView(10.0, 5, 20.0, 6, emptyList(), "e", ""), hosts[1].usage)
        assertEquals("", hosts[1].hostname)
        assertNull(hosts[1].sessions[0].attention)
        assertNull(hosts[2].usage)
        assertEquals(listOf("s1" to "a", "s2" to "b"), HubJson.parseFleet(json).map { it.sessionId to it.edgeId })
    }

    @Test fun missingRequiredFieldsThrow() {
        assertThrows(JSONException::class.java) { HubJson.parseHosts("{}") }
        assertThrows(JSONException::class.java) { HubJson.parseHosts("""{"edges":[{"edge_id":"a"}]}""") }
        assertThrows(JSONException::class.java) { HubJson.parseHosts("""{"edges":[{"sessions":[]}]}""") }
        assertThrows(JSONException::class.java) {
            HubJson.parseHosts("""{"edges":[{"edge_id":"a","sessions":[{"name":"n"}]}]}""")
        }
        assertThrows(JSONException::class.java) { HubJson.parseScreen("""{"epoch":1}""") }
    }

    @Test fun screenErrorStaleReasonAndFingerprintRule() {
        assertEquals("gone", assertThrows(IllegalStateException::class.java) { HubJson.parseScreen("""{"error":"gone"}""") }.message)
        assertThrows(IllegalStateException::class.java) { HubJson.parseScreen("""{"error":"","rows":[]}""") }
        assertThrows(IllegalStateException::class.java) { HubJson.parseScrollback("""{"error":"no"}""") }
        val f64 = "f".repeat(64)
        val screen = HubJson.parseScreen("""{"epoch":2,"screen_version":9,"stale":true,"stale_reason":"null",
            "rows":["a","b"],"columns":80,"styled_rows":[[{"t":"a","f":"","b":"#000","a":1}]],
            "attention":{"guarded_input_available":true,"fingerprint":"$f64","summary":"Continue?"}}""")
        assertEquals(ScreenView(2, 9, true, null, listOf("a", "b"), 80, listOf(listOf(StyledRun("a", null, "#000", 1))),
            f64, "Continue?"), screen)
        assertNull(HubJson.parseScreen("""{"rows":[],"stale_reason":null}""").staleReason)
        assertEquals("lost", HubJson.parseScreen("""{"rows":[],"stale_reason":"lost"}""").staleReason)
        fun fingerprint(att: String) = HubJson.parseScreen("""{"rows":[],"attention":$att}""").attentionFingerprint
        assertNull(fingerprint("""{"guarded_input_available":true,"fingerprint":"${"f".repeat(63)}"}"""))
        assertNull(fingerprint("""{"guarded_input_available":false,"fingerprint":"$f64"}"""))
        assertEquals(ScrollbackView(listOf("x"), 0), HubJson.parseScrollback("""{"lines":["x"]}"""))
    }

    @Test fun createAndRespondOutcomes() {
        assertEquals("s-9", HubJson.parseCreate("""{"result":"Done","detail":"s-9"}"""))
        fun createFailure(body: String) = assertThrows(IllegalStateException::class.java) { HubJson.parseCreate(body) }.message
        assertEquals("unknown edge", createFailure("""{"result":"Done","error":"unknown edge"}"""))
        assertEquals("create failed: Failed", createFailure("""{"result":"Failed"}"""))
        assertEquals("busy", createFailure("""{"result":"Failed","detail":"busy"}"""))
        assertEquals("create failed: ", createFailure("{}"))
        assertEquals(RespondOutcome("Delivered", "v2", null), HubJson.parseRespond("""{"result":"Delivered","detail":"v2","error":""}"""))
        assertEquals(RespondOutcome(null, null, "stale"), HubJson.parseRespond("""{"error":"stale"}"""))
    }
}
