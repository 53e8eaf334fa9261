/*
 * Converts one line with ANSI SGR escapes into a Compose AnnotatedString. toAnnotated walks the
 * SGR matches, appends the text before each escape with a SpanStyle built from a mutable State,
 * and then updates State from that escape's parameters. Palette codes are resolved through
 * xterm256. Foregrounds pass through ensureContrast unless a background is set. State is created
 * fresh on each call, so styling never carries over between lines.
 */
package com.valvitec.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

/**
 * ANSI SGR (\x1b[...m) -> AnnotatedString. Soporta fg/bg 16/256c y truecolor
 * 38/48;5 y 38/48;2, bold/dim/italic/underline/strike + resets. Los demas
 * codigos SGR se ignoran.
 */
object Ansi {
    /**
     * Group 1 captures only digits and semicolons, so an empty group (ESC[m) still matches and is
     * later treated as a reset.
     */
    private val SGR = Regex("""\u001b\[([0-9;]*)m""")

    /**
     * Clamp de CONTRASTE: un color con luminancia < 100 se aclara hacia gris
     * claro (220) en proporcion a lo que le falta. Con fondo explicito no se toca.
     */
    fun ensureContrast(c: Color, hasExplicitBg: Boolean): Color {
        if (hasExplicitBg) return c // fondo explicito: se respeta el color
        val r = c.red * 255f; val g = c.green * 255f; val b = c.blue * 255f
        // Luminance uses Rec. 709 weights, scaled by 10000, on 0..255 channels; for example, pure
        // blue (0,0,255) gives 18.4, so amt is 0.816 and the colour lifts to about (180,180,226).
        val lum = (2126f * r + 7152f * g + 722f * b) / 10000f
        if (lum >= 100f) return c // ya legible
        val amt = (100f - lum) / 100f
        fun lift(v: Float) = ((v + (220f - v) * amt) / 255f).coerceIn(0f, 1f)
        return Color(lift(r), lift(g), lift(b), c.alpha)
    }

    private data class State(var fg: Color? = null, var bg: Color? = null,
        var bold: Boolean = false, var dim: Boolean = false,
        var italic: Boolean = false, var underline: Boolean = false, var strike: Boolean = false)

    /**
     * Maps cube steps 0..5 to channel levels 0, 95, 135, 175, 215 and 255.
     */
    private fun cv(i: Int) = if (i == 0) 0 else 55 + i * 40

    fun xterm256(i: Int): Color {
        val p = listOf(
            Triple(0, 0, 0), Triple(205, 0, 0), Triple(0, 205, 0), Triple(205, 205, 0),
            Triple(0, 0, 238), Triple(205, 0, 205), Triple(0, 205, 205), Triple(229, 229, 229),
            Triple(127, 127, 127), Triple(255, 0, 0), Triple(0, 255, 0), Triple(255, 255, 0),
            Triple(92, 92, 255), Triple(255, 0, 255), Triple(0, 255, 255), Triple(255, 255, 255),
        )
        val (r, g, b) = when {
            // Negative indices fall into this branch and clamp to entry 0; values 232 and above
            // form a gray ramp from 8 in steps of 10, capped at 255.
            i < 16 -> p[i.coerceIn(0, 15)]
            i >= 232 -> { val v = (8 + (i - 232) * 10).coerceAtMost(255); Triple(v, v, v) }
            else -> { val n = i - 16; Triple(cv(n / 36), cv((n / 6) % 6), cv(n % 6)) }
        }
        return Color(0xFF000000 or (r.toLong() shl 16) or (g.toLong() shl 8) or b.toLong())
    }

    /** defaultFg = color base cuando no hay fg explicito. */
    fun toAnnotated(line: String, defaultFg: Color): AnnotatedString = buildAnnotatedString {
        val st = State()
        var pos = 0
        fun emit(text: String) {
            if (text.isEmpty()) return
            // The start is taken before appending, so the span covers exactly this chunk.
            val start = length
            append(text)
            val baseFg = ensureContrast(st.fg ?: defaultFg, st.bg != null) // clamp contraste
            // Dim replaces the alpha after the contrast clamp, so dim text stays lifted but
            // translucent.
            val fg = if (st.dim) baseFg.copy(alpha = 0.55f) else baseFg
            val bg = st.bg ?: Color.Unspecified
            val bold = if (st.bold) FontWeight.Bold else null
            val italic = if (st.italic) FontStyle.Italic else null
            val deco = when {
                st.underline && st.strike ->
                    TextDecoration.combine(listOf(TextDecoration.Underline, TextDecoration.LineThrough))
                st.underline -> TextDecoration.Underline
                st.strike -> TextDecoration.LineThrough
                else -> null
            }
            addStyle(SpanStyle(color = fg, fontWeight = bold, fontStyle = italic, background = bg, textDecoration = deco), start, length)
        }
        for (m in SGR.findAll(line)) {
            // Text before an escape is styled with the state from before that escape.
            emit(line.substring(pos, m.range.first))
            pos = m.range.last + 1
            // Empty or non-numeric fields become 0, which resets every attribute.
            val params = m.groupValues[1].ifEmpty { "0" }.split(";").map { it.toIntOrNull() ?: 0 }
            var i = 0
            while (i < params.size) {
                when (val c = params[i]) {
                    0 -> st.run { fg = null; bg = null; bold = false; dim = false; italic = false; underline = false; strike = false }
                    1 -> st.bold = true
                    2 -> st.dim = true
                    3 -> st.italic = true
                    4 -> st.underline = true
                    9 -> st.strike = true
                    // SGR 22 clears bold and dim together.
                    22 -> { st.bold = false; st.dim = false }
                    39 -> st.fg = null
                    49 -> st.bg = null
                    in 30..37 -> st.fg = xterm256(c - 30)
                    in 90..97 -> st.fg = xterm256(c - 82)
                    in 40..47 -> st.bg = xterm256(c - 40)
                    in 100..107 -> st.bg = xterm256(c - 92)
                    38, 48 -> {
                        val set: (Color) -> Unit = if (c == 38) { { st.fg = it } } else { { st.bg = it } }
                        val mode = params.getOrNull(i + 1)
                        // 38;5;n skips two extra params, and 38;2;r;g;b skips four, with missing
                        // values read as 0; any other mode only consumes the 38 or 48 itself.
                        if (mode == 5) { set(xterm256(params.getOrNull(i + 2) ?: 0)); i += 2 }
                        else if (mode == 2) {
                            val r = params.getOrNull(i + 2) ?: 0; val g = params.getOrNull(i + 3) ?: 0; val b = params.getOrNull(i + 4) ?: 0
                            set(Color(0xFF000000 or (r.toLong() shl 16) or (g.toLong() shl 8) or b.toLong())); i += 4
                        }
                    }
                }
                // Advances past the current code after any skips made by 38 or 48.
                i++
            }
        }
        // Emits the text after the last escape, or the whole line when there is no escape.
        emit(line.substring(pos))
    }
}
