package com.valvitec.app

/**
 * Every caller must pass error explicitly; the other optional fields default to empty values.
 */
data class UsageView(
    val fiveHourPct: Double,
    val fiveHourResetsAtMs: Long, // epoch millis
    val sevenDayPct: Double,
    val sevenDayResetsAtMs: Long,
    // Variable usage windows with raw labels, for vendors that don't use the
    // fixed five-hour/seven-day pair. Empty by default.
    val windows: List<UsageWindow> = emptyList(),
    val error: String,
    // Error for the Codex usage read, reported separately from `error`.
    val codexError: String = "",
)
