package com.valvitec.app

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Per-window rendering: "label pct% resets <duration>", colored by usage and reset time.
// Emitted as text items into the parent FlowRow's scope so the windows can wrap.
internal class HostCardWindowsContent(private val windows: List<UsageWindow>, private val usage: UsageView) {
    @Composable
    fun FlowRowScope.Content() {
        // Only windows after the first get the "· " prefix; pct is truncated, so 99.9 shows as
        // 99%.
        windows.forEachIndexed { i, window ->
            Text((if (i > 0) "· " else "") + "${window.label} ${window.pct.toInt()}%",
                color = usageColor(window.pct), fontSize = 12.sp, fontWeight = FontWeight.Medium)
            Text("resets ", color = TextMut, fontSize = 12.sp)
            Text(untilMs(window.resetsAtMs),
                color = resetColor(window.resetsAtMs, window.label), fontSize = 12.sp)
        }
        // Appended after every window, and shown even when the list is empty.
        if (usage.codexError.isNotEmpty()) Text("· ⚠ Codex", color = Warn, fontSize = 12.sp)
    }
}

// Usage in Ok below 70%, Warn below 90%, else Err.
private fun usageColor(pct: Double): Color = when {
    pct < 70 -> Ok
    pct < 90 -> Warn
    else -> Err
}

// A reset due within a tenth of the window's length (read from a label such as "5h" or "7d";
// a day when the label names none) shows in Ok; later or unknown ones stay muted.
private fun resetColor(resetsAtMs: Long, label: String): Color {
    val left = resetsAtMs - System.currentTimeMillis()
    val m = Regex("""(\d+)\s*([mhd])""").find(label)
    val span = m?.let { it.groupValues[1].toLong() * UNIT_MS.getValue(it.groupValues[2]) } ?: UNIT_MS.getValue("d")
    return if (resetsAtMs > 0 && left in 0..span / 10) Ok else TextMut
}

private val UNIT_MS = mapOf("m" to 60_000L, "h" to 3_600_000L, "d" to 86_400_000L)

// Time left until the reset, such as "3d 4h", "2h 13m" or "5m"; "—" when the hub sent none.
private fun untilMs(resetsAtMs: Long): String {
    if (resetsAtMs <= 0) return "—"
    val min = ((resetsAtMs - System.currentTimeMillis()) / 60_000).coerceAtLeast(0)
    return when {
        min >= 1440 -> "${min / 1440}d ${min % 1440 / 60}h"
        min >= 60 -> "${min / 60}h ${min % 60}m"
        else -> "${min}m"
    }
}
