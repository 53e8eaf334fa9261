package com.valvitec.app

/** One host ("edge") of the fleet with its sessions and, when it reports some, its usage. */
data class EdgeView(
    val edgeId: String,
    val hostname: String,
    val sessions: List<SessionView>,
    val usage: UsageView?
)
