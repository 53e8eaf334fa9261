package com.valvitec.app

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class ScrollTerminalTest {
    private val screen = ScreenView(1, 1, false, null, listOf("$ "))

    /** Runs scrollTerminal from [start] on a 500-pixel terminal; the position and whether onScrolled ran. */
    private fun scroll(history: ScrollbackView?, view: ScreenView?, toTop: Boolean, start: Int): Pair<Int, Boolean> {
        val state = ScrollState(start)
        var scrolled = false
        runBlocking {
            state.maxValue = 500
            scrollTerminal(history, view, toTop, state) { scrolled = true }
        }
        return state.value to scrolled
    }

    @Test fun branches() {
        assertEquals(120 to false, scroll(null, null, true, 120))
        assertEquals(0 to true, scroll(ScrollbackView(listOf("old"), 1), screen, true, 120))
        assertEquals(500 to false, scroll(null, screen, false, 0))
        assertEquals(120 to false, scroll(null, screen, false, 120))
    }
}
