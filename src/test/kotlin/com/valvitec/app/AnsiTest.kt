package com.valvitec.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import org.junit.Assert.assertEquals
import org.junit.Test

class AnsiTest {
    private fun styles(line: String): Pair<String, List<SpanStyle>> =
        Ansi.toAnnotated(line, Color.White).let { a: AnnotatedString -> a.text to a.spanStyles.map { it.item } }

    @Test fun paletteAnd256AndTruecolour() {
        val (text, s) = styles("\u001b[32mg\u001b[97mw\u001b[38;5;226my\u001b[38;5;250mr\u001b[38;2;10;200;30mt\u001b[48;5;21mb")
        assertEquals("gwyrtb", text)
        assertEquals(listOf(Color(0xFF00CD00), Color.White, Color(0xFFFFFF00), Color(0xFFBCBCBC), Color(0xFF0AC81E)),
            s.take(5).map { it.color })
        assertEquals(Color(0xFF0000FF), s[5].background)
    }

    @Test fun resets() {
        val (_, s) = styles("\u001b[1;4;9;33;41mA\u001b[0mB\u001b[1;2;32mC\u001b[22;39mD\u001b[44mE\u001b[49mF\u001b[mG")
        assertEquals(FontWeight.Bold, s[0].fontWeight)
        assertEquals(TextDecoration.combine(listOf(TextDecoration.Underline, TextDecoration.LineThrough)), s[0].textDecoration)
        assertEquals(SpanStyle(color = Color.White), s[1])
        assertEquals(0.55f, s[2].color.alpha, 0.001f)
        assertEquals(SpanStyle(color = Color.White), s[3])
        assertEquals(Color.Unspecified, s[5].background)
        assertEquals(SpanStyle(color = Color.White), s[6])
    }

    @Test fun darkColoursAreLiftedUnlessOnAnExplicitBackground() {
        val (_, s) = styles("\u001b[34mb\u001b[47mc")
        val lifted = s[0].color
        assertEquals(182.2f, lifted.red * 255, 0.6f)
        assertEquals(223.1f, lifted.blue * 255, 0.6f)
        assertEquals(Color(0xFF0000EE), s[1].color)
    }

    @Test fun anUnterminatedEscapeStaysText() {
        assertEquals("a\u001b[31b", styles("a\u001b[31b").first)
        assertEquals("xy\u001b[", styles("x\u001b[31my\u001b[").first)
    }
}
