package com.valvitec.app

/**
 * A run of screen text sharing one foreground, background and attribute
 * set; one element of [ScreenView.styledRows].
 */
data class StyledRun(
    val text: String,
    val fg: String?,
    val bg: String?,
    val attrs: Int
)
