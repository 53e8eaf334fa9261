/*
 * One labelled usage window, listed in UsageView.windows, with its percentage and epoch-millis
 * reset time.
 */
package com.valvitec.app

data class UsageWindow(
    val label: String,
    val pct: Double,
    val resetsAtMs: Long, // epoch millis
)
