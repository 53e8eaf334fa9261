package com.valvitec.app

import androidx.compose.foundation.ScrollState

suspend fun scrollTerminal(
    history: ScrollbackView?,
    view: ScreenView?,
    scrollToTop: Boolean,
    vScroll: ScrollState,
    onScrolled: () -> Unit,
) {
    // Nothing to show, so leave the scroll position alone.
    if (history == null && view == null) return

    if (scrollToTop) {
        vScroll.scrollTo(0)
        // Only this path calls onScrolled; snapping to the bottom stays silent.
        onScrolled()
        return
    }

    // Snap to the bottom only while still at the top position.
    if (vScroll.value == 0) {
        vScroll.scrollTo(vScroll.maxValue)
    }
}
