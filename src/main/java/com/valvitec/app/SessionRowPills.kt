package com.valvitec.app

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

// Session row header pills: lifecycle state (working/ready/running/finished), capture health when
// not healthy, and a short session-id chip.
internal class SessionRowPills(private val session: SessionView) {
    @Composable
    fun FlowRowScope.Content() {
        // Order matters: the busyState cases must come before plain "Running", or working and
        // waiting sessions would only show "Running".
        when {
            session.lifecycle == "Running" && session.busyState == "Working" -> Pill("⚙ working", accent)
            session.lifecycle == "Running" && session.busyState == "Waiting" -> Pill("⌨ ready", ok)
            session.lifecycle == "Running" -> Pill("Running", ok)
            session.lifecycle == "WorkloadExited" -> Pill("■ finished", warn)
            else -> Pill(session.lifecycle, warn)
        }
        // Anything other than exactly "Healthy" gets an error pill, including an empty string.
        if (session.captureHealth != "Healthy") Pill(session.captureHealth, err)
        // take(8) returns the whole id if it is shorter.
        Pill(session.sessionId.take(8), textMut)
    }
}
