package com.valvitec.app

/** Atencion derivada de la sesion. */
data class AttentionView(
    val state: String,
    val kind: String,
    val detector: String,
    val summary: String
)
