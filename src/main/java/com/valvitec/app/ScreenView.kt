package com.valvitec.app

/**
 * One snapshot of a screen; when styledRows is present, it holds one entry per element of rows.
 */
data class ScreenView(
    val epoch: Long,
    val screenVersion: Long,
    val stale: Boolean,
    val staleReason: String?,
    val rows: List<String>,
    /** Pane/viewport width; 0 = unknown. */
    val columns: Int = 0,
    /**
     * Per row, the styled runs covering the row (see [StyledRun]).
     * Null when no styled rows were supplied.
     */
    val styledRows: List<List<StyledRun>>? = null,
    /** Fingerprint of the unresolved attention for this screen, if any. */
    val attentionFingerprint: String? = null,
    /** The summary text of [attentionFingerprint] — display only. */
    val attentionSummary: String? = null
)
