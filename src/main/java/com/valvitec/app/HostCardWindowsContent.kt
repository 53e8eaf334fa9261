package com.valvitec.app

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Per-window rendering: "label pct% resets <duration>", colored by usage and reset time.
// Emitted as text items into the parent FlowRow's scope so the windows can wrap.
internal class HostCardWindowsContent(private val windows: List<UsageWindow>, private val u: UsageView) {
    @Composable
    fun FlowRowScope.Content() {
        // Only windows after the first get the "· " prefix; pct is truncated, so 99.9 shows as
        // 99%.
        windows.forEachIndexed { i, window ->
            Text((if (i > 0) "· " else "") + "${window.label} ${window.pct.toInt()}%",
                color = usageColor(window.pct), fontSize = 12.sp, fontWeight = FontWeight.Medium)
            Text("resets ", color = textMut, fontSize = 12.sp)
            Text(untilMs(window.resetsAtMs),
                color = resetColor(window.resetsAtMs, window.label), fontSize = 12.sp)
        }
        // Appended after every window, and shown even when the list is empty.
        if (u.codexError.isNotEmpty()) Text("· ⚠ Codex", color = warn, fontSize = 12.sp)
    }
}
