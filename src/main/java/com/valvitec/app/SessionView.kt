package com.valvitec.app

/**
 * name and busyState default to empty strings, never null, when unset.
 */
data class SessionView(
    val sessionId: String,
    /** Human label of the session; empty when unnamed. */
    val name: String = "",
    /** Coarse busy state token; empty when unknown. */
    val busyState: String = "",
    val edgeId: String,
    val epoch: Long,
    val lifecycle: String,
    val captureHealth: String,
    val foregroundExecutable: String,
    val attention: AttentionView?
)
