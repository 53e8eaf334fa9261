package com.valvitec.app

/** One fetched page of scrollback. */
data class ScrollbackView(
    /** Rows fetched for this page, in display order. */
    val lines: List<String>,
    /** Latest known total of scrollable rows. */
    val total: Long
)
