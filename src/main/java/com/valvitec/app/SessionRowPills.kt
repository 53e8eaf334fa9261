/*
 * Picks header pills for one SessionView by comparing its string fields, and emits each pill
 * straight into the caller's FlowRow scope so the pills wrap with the row.
 */
package com.valvitec.app

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

// Session row header pills: lifecycle state (working/ready/running/finished), capture health when
// not healthy, and a short session-id chip.
internal class SessionRowPills(private val session: SessionView) {
    @Composable
    fun FlowRowScope.Content() {
        // The first matching branch wins, so the two busy-state checks must stay above the plain
        // Running case, which catches Running with any other busy state.
        when {
            session.lifecycle == "Running" && session.busyState == "Working" -> Pill("⚙ working", Accent)
            session.lifecycle == "Running" && session.busyState == "Waiting" -> Pill("⌨ ready", Ok)
            session.lifecycle == "Running" -> Pill("Running", Ok)
            session.lifecycle == "WorkloadExited" -> Pill("■ finished", Warn)
            else -> Pill(session.lifecycle, Warn)
        }
        if (session.captureHealth != "Healthy") Pill(session.captureHealth, Err)
        Pill(session.sessionId.take(8), TextMut)
    }
}
