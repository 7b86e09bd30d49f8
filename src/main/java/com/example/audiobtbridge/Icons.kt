/*
 * Turns compact text specs on a 24×24 grid into Android Path operations and hands them out for
 * drawing. ops() looks up a named spec, falling back to "dot", and parses it once into Stroke and
 * Fill ops. parse() builds rectangles, circles, dots and arcs directly and passes P and F parts to
 * svg(), a small SVG path reader. Parsed lists are kept in a cache that is reached only through
 * the synchronized ops(). drawable() and bitmap() pass the name and colour to IconDrawable;
 * bitmap() also creates the canvas, may paint a background circle and applies the padding.
 */
package com.example.audiobtbridge

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * Biblioteca de ícones (desenhados em código, vetoriais). Cada ícone é uma lista de operações (Op):
 * traço ou preenchimento. As formas vêm num formato compacto numa grade 24×24, separadas por ';':
 *   P caminho SVG em traço, F caminho SVG preenchido,
 *   R retângulo arredondado (x y largura altura raio), O círculo em traço (cx cy r),
 *   D ponto preenchido (cx cy r), A arco (esquerda topo direita base início extensão).
 * Uma só fonte, desenhada em qualquer tamanho e qualquer cor.
 */
object Icons {

    /**
     * parse emits Stroke for P, R, O and A parts and Fill for F and D parts, so each path records
     * whether it is meant to be outlined or filled.
     */
    sealed class Op {
        class Stroke(val p: Path) : Op()
        class Fill(val p: Path) : Op()
    }

    // Trechos de formas que se repetem nas especificações abaixo
    private const val BACK = "A 4 5 20 21 -90 235;P M12 5 H7.5 M9.8 2.7 L7.5 5 L9.8 7.3"
    /**
     * The negative sweep of -235 turns the arc counterclockwise from the top, mirroring BACK, and
     * its arrowhead points right at x 16.5 instead of left at x 7.5.
     */
    private const val FWD = "A 4 5 20 21 -90 -235;P M12 5 H16.5 M14.2 2.7 L16.5 5 L14.2 7.3"
    /**
     * The body spans x 9 to 15 and y 3 to 14. The arc's box is 5,4 to 19,18 with start 0 and sweep
     * 180, which in Android's y-down space traces the lower half under the body. The stem then
     * runs from y 18 to y 21.
     */
    private const val MIC = "R 9 3 6 11 3;A 5 4 19 18 0 180;P M12 18 V21"
    /**
     * N10 and N5 are placed in about x 9.4 to 15.8 and y 10.4 to 16.6, inside the BACK and FWD
     * arcs. They are spliced after those arcs with "$BACK;$N5" and similar, so one spec draws the
     * arrow and the figure.
     */
    private const val N10 = "P M9.4 11.4 L10.5 10.6 V16.4;P M14.3 10.6 C15.4 10.6 15.8 12 15.8 13.5 C15.8 15 15.4 16.4 14.3 16.4 C13.2 16.4 12.8 15 12.8 13.5 C12.8 12 13.2 10.6 14.3 10.6 Z"
    private const val N5 = "P M14 10.4 H11 L10.7 13.1 C11.1 12.9 11.5 12.8 12 12.8 C13.3 12.8 14.1 13.6 14.1 14.7 C14.1 15.9 13.2 16.6 12 16.6 C11.3 16.6 10.8 16.3 10.4 15.9"
    private const val REP = "P M4 11.5 V9.5 C4 7.3 5.8 5.5 8 5.5 H19;P M16.5 2.5 L19.5 5.5 L16.5 8.5;P M20 9 V11 C20 13.2 18.2 15 16 15 H5;P M7.5 12 L4.5 15 L7.5 18"
    private const val SHUF = "P M3 15 H6.5 C10.5 15 13.5 6 17.5 6 H21;P M18 3 L21 6 L18 9;P M3 6 H6.5 C8 6 9.2 7 10.2 8.5;P M13.8 12.5 C14.8 14.1 16 15 17.5 15 H21;P M18 12 L21 15 L18 18"
    /**
     * A closed polygon, shared by volume, voldown, volup and mute, which append their own parts
     * after it.
     */
    private const val SPK = "P M4 9 H8 L13 5 V19 L8 15 H4 Z"

    /**
     * Each value is a ';'-joined list of parts. Templates such as "$MIC;P M3 3 L21 21" simply
     * concatenate fragments, so the result is the MIC parts plus one extra stroke. A spec is
     * parsed only on its first request.
     */
    private val specs: Map<String, String> = mapOf(
        "home" to "P M3 11 L12 4 L21 11;P M5 10 V20 H19 V10",
        "globe" to "O 12 12 9;P M3 12 H21;P M12 3 C8.5 6.5 8.5 17.5 12 21 C15.5 17.5 15.5 6.5 12 3",
        "mouse" to "R 6 3 12 18 6;P M12 7 V11",
        "air" to "R 8 3 8 18 2;P M11 17.5 H13;A 2 8 7 16 120 120;A 17 8 22 16 -60 120",
        "deck" to "R 3 3 7 7 2;R 14 3 7 7 2;R 3 14 7 7 2;R 14 14 7 7 2",
        "sliders" to "P M4 6 H14 M18 6 H20 M4 12 H8 M12 12 H20 M4 18 H16;O 16 6 2;O 10 12 2;O 18 18 2",
        "keyboard" to "R 2 6 20 12 2.5;D 6 10 1;D 10 10 1;D 14 10 1;D 18 10 1;P M7 14 H17",
        "cam" to "R 2 7 13 10 2.5;P M15 11 L21 8 V16 L15 13",
        "mic" to MIC,
        "micoff" to "$MIC;P M3 3 L21 21",
        "clip" to "R 5 4 14 17 2.5;P M9 4 V3 H15 V4 M9 11 H15 M9 15 H13",
        "volume" to "$SPK;A 9 8 17 16 -50 100;A 5.5 4.5 20.5 19.5 -50 100",
        "voldown" to "$SPK;P M17 12 H21",
        "volup" to "$SPK;P M17 12 H21 M19 10 V14",
        "mute" to "$SPK;P M17 9 L22 14 M22 9 L17 14",
        "play" to "F M8 5 L19 12 L8 19 Z",
        "pause" to "F M7 5 H10.5 V19 H7 Z M13.5 5 H17 V19 H13.5 Z",
        "playpause" to "F M3 6 L11 12 L3 18 Z;P M15 6 V18 M20 6 V18",
        "next" to "F M6 6 V18 L15 12 Z;P M18 6 V18",
        "prev" to "F M18 6 V18 L9 12 Z;P M6 6 V18",
        "power" to "P M12 3 V11;A 4 5 20 21 -60 300",
        "lock" to "R 5 11 14 10 2.5;P M8 11 V8 C8 5.8 9.8 4 12 4 C14.2 4 16 5.8 16 8 V11",
        "chevron" to "P M9 6 L15 12 L9 18",
        "down" to "P M6 9 L12 15 L18 9",
        "up" to "P M6 15 L12 9 L18 15",
        "wifi" to "A -1 6 25 32 -135 90;A 3 10 21 28 -135 90;A 7 14 17 24 -135 90;D 12 19 1.2",
        "usb" to "P M12 2 V16.5 M9 5 L12 2 L15 5 M12 13 L8 11 V8 M12 15 L16 13 V10;O 12 19.5 2.2",
        "game" to "R 2 7 20 11 5;P M7 10.5 V14.5 M5 12.5 H9;D 15.5 12 1;D 18 14 1",
        "music" to "P M9 18 V5 L20 3 V16;O 6.5 18 2.5;O 17.5 16 2.5",
        "wave" to "P M2 12 H5 L8 5 L12 19 L15 10 L17 15 H22",
        "pulse" to "P M3 12 H7 L10 4 L14 20 L17 12 H21",
        "gear" to "O 12 12 3;P M12 2 V5 M12 19 V22 M2 12 H5 M19 12 H22 M4.9 4.9 L7 7 M17 17 L19.1 19.1 M4.9 19.1 L7 17 M17 7 L19.1 4.9",
        "expand" to "P M4 9 V4 H9 M20 9 V4 H15 M4 15 V20 H9 M20 15 V20 H15",
        "copy" to "R 8 8 12 12 2;P M16 8 V5 C16 4.4 15.6 4 15 4 H5 C4.4 4 4 4.4 4 5 V15 C4 15.6 4.4 16 5 16 H8",
        "paste" to "R 5 4 14 17 2.5;P M9 4 V3 H15 V4 M9 11 H15 M9 15 H13",
        "undo" to "P M9 14 L4 9 L9 4 M4 9 H15 C17.8 9 20 11.2 20 14 C20 16.8 17.8 19 15 19 H12",
        "alttab" to "R 3 5 13 10 2;P M8 19 H19 C20.1 19 21 18.1 21 17 V9",
        "desktop" to "R 2 4 20 13 2;P M8 21 H16 M12 17 V21",
        "cut" to "O 6 6 3;O 6 18 3;P M8.5 7.5 L20 18 M8.5 16.5 L20 6",
        "tasks" to "P M4 20 V10 M10 20 V4 M16 20 V13 M21 20 H3",
        "layers" to "P M12 3 L21 8 L12 13 L3 8 Z M3 13 L12 18 L21 13",
        "record" to "O 12 12 8;D 12 12 4",
        "stream" to "D 12 12 2;A 6 6 18 18 135 90;A 6 6 18 18 -45 90;A 2 2 22 22 135 90;A 2 2 22 22 -45 90",
        "plus" to "P M12 5 V19 M5 12 H19",
        "check" to "P M5 12 L10 17 L19 7",
        "close" to "P M6 6 L18 18 M18 6 L6 18",
        "send" to "P M22 2 L11 13 M22 2 L15 22 L11 13 L2 9 Z",
        "open" to "P M14 4 H20 V10 M20 4 L11 13 M18 14 V19 C18 19.6 17.6 20 17 20 H5 C4.4 20 4 19.6 4 19 V7 C4 6.4 4.4 6 5 6 H10",
        "terminal" to "R 2 4 20 16 2;P M6 9 L9 12 L6 15 M12 15 H17",
        "text" to "P M4 7 V5 H20 V7 M12 5 V19 M9 19 H15",
        "moon" to "P M20 14.5 C18.9 15.1 17.6 15.5 16.2 15.5 C11.8 15.5 8.5 12.2 8.5 7.8 C8.5 6.4 8.9 5.1 9.5 4 C6.3 5.2 4 8.3 4 12 C4 16.4 7.6 20 12 20 C15.7 20 18.8 17.7 20 14.5 Z",
        "restart" to "A 4 4 20 20 -30 300;P M20 4 V9 H15",
        "scroll" to "R 8 5 8 14 4;P M12 8 V11",
        "info" to "O 12 12 10;P M12 16 V12 M12 8 V8.01",
        "timer" to "O 12 13 8;P M9 2 H15 M12 2 V5 M12 10 V13 L14 15",
        "edit" to "P M4 20 H8 L19 9 L15 5 L4 16 Z",
        "dot" to "R 5 5 14 14 4",
        "file" to "P M14 3 H7 C5.9 3 5 3.9 5 5 V19 C5 20.1 5.9 21 7 21 H17 C18.1 21 19 20.1 19 19 V8 Z;P M14 3 V8 H19",
        "folder" to "P M3 7 C3 5.9 3.9 5 5 5 H9 L11 7 H19 C20.1 7 21 7.9 21 9 V18 C21 19.1 20.1 20 19 20 H5 C3.9 20 3 19.1 3 18 Z",
        "upload" to "P M12 15 V3 M7 8 L12 3 L17 8 M5 21 H19",
        "download" to "P M12 3 V15 M7 10 L12 15 L17 10 M5 21 H19",
        "screenshot" to "R 2 4 20 13 2;P M8 21 H16 M12 17 V21;P M6 9 V7 H8 M16 7 H18 V9 M18 12 V14 H16 M8 14 H6 V12",
        "scan" to "P M3 8 V5 C3 3.9 3.9 3 5 3 H8 M16 3 H19 C20.1 3 21 3.9 21 5 V8 M21 16 V19 C21 20.1 20.1 21 19 21 H16 M8 21 H5 C3.9 21 3 20.1 3 19 V16;P M7 9 H17 M7 12 H17 M7 15 H13",
        "cast" to "R 2 4 12 10 2;R 16 8 6 12 1.5;P M5 18 H11 M8 14 V18;D 19 17.5 0.6",
        "barcode" to "P M3 8 V5 C3 3.9 3.9 3 5 3 H8 M16 3 H19 C20.1 3 21 3.9 21 5 V8 M21 16 V19 C21 20.1 20.1 21 19 21 H16 M8 21 H5 C3.9 21 3 20.1 3 19 V16;P M7 8 V16 M10 8 V16 M13 8 V16 M17 8 V16",
        "link" to "P M10 14 L14 10;P M11 6.5 L12.5 5 C14.4 3.1 17.6 3.1 19.5 5 C21.4 6.9 21.4 10.1 19.5 12 L18 13.5;P M13 17.5 L11.5 19 C9.6 20.9 6.4 20.9 4.5 19 C2.6 17.1 2.6 13.9 4.5 12 L6 10.5",
        "sequence" to "R 3 3 8 6 1.5;R 13 15 8 6 1.5;P M7 9 V12 C7 13.1 7.9 14 9 14 H13 M11 12 L13 14 L11 16",
        "torch" to "P M8 3 H16 V7 L14 10 V21 H10 V10 L8 7 Z;P M8 7 H16 M12 14 V16",
        "grip" to "D 9 6 1.5;D 15 6 1.5;D 9 12 1.5;D 15 12 1.5;D 9 18 1.5;D 15 18 1.5",
        "present" to "R 3 4 18 12 2;P M12 16 V20 M8 21 L12 20 L16 21;P M7 12 L10 9 L13 11 L17 7",
        "speaker" to "R 6 2 12 20 3;O 12 15 3;D 12 7 1.3",
        "laser" to "D 17 7 2.2;P M3 21 L13 11;A 13 3 21 11 -40 80",
        "photos" to "R 3 3 18 18 3;O 9 9 2;P M21 15 L16 10 L5 21",
        "bell" to "P M6 16 V11 C6 7.7 8.7 5 12 5 C15.3 5 18 7.7 18 11 V16 L19.5 18 H4.5 Z;P M10 21 H14 M12 3 V5",
        "sun" to "O 12 12 4;P M12 2 V4 M12 20 V22 M2 12 H4 M20 12 H22 M4.9 4.9 L6.3 6.3 M17.7 17.7 L19.1 19.1 M4.9 19.1 L6.3 17.7 M17.7 6.3 L19.1 4.9",
        "sunlow" to "O 12 12 4;P M12 5 V6 M12 18 V19 M5 12 H6 M18 12 H19",
        "monitoroff" to "R 2 4 20 13 2;P M8 21 H16 M12 17 V21 M4 2 L20 19",
        "save" to "P M5 3 H16 L21 8 V19 C21 20.1 20.1 21 19 21 H5 C3.9 21 3 20.1 3 19 V5 C3 3.9 3.9 3 5 3 Z;P M7 3 V8 H15 V3 M7 21 V14 H17 V21",
        "shuffle" to SHUF,
        "shuffleon" to "$SHUF;D 12 21.6 1.3",
        "repeat" to REP,
        "repeaton" to "$REP;D 12 21.6 1.3",
        "repeat1" to "$REP;P M11.2 10 L12.4 9.2 V12.6;D 12 21.6 1.3",
        "back5" to "$BACK;$N5",
        "fwd5" to "$FWD;$N5",
        "back10" to "$BACK;$N10",
        "fwd10" to "$FWD;$N10"
    )

    /**
     * Keyed by the requested name, so an unknown name gets its own entry holding the parsed "dot"
     * ops. Every caller receives the same Path objects.
     */
    private val cache = HashMap<String, List<Op>>()

    /**
     * specs comes from mapOf, which keeps insertion order, so this returns a fresh list in
     * declaration order.
     */
    val names: List<String> get() = specs.keys.toList()
    /**
     * Checks only the specs, so it returns false for a name that ops() would still render as the
     * "dot" fallback.
     */
    fun has(name: String): Boolean = specs.containsKey(name)

    /** A especificação é lida uma vez e guardada; um nome desconhecido é desenhado como "dot". */
    @Synchronized
    internal fun ops(name: String): List<Op> = cache.getOrPut(name) {
        // getValue throws if "dot" is absent, but it is present, so the fallback always resolves.
        parse(specs[name] ?: specs.getValue("dot"))
    }

    /**
     * The first character selects the part kind, case-sensitively, and the rest holds its numbers.
     * Blank parts and unknown kinds become null and are dropped. For example, "R 9 3 6 11 3"
     * becomes RectF(9, 3, 15, 14) with both radii 3. Too few numbers throw
     * IndexOutOfBoundsException, and a bad number throws NumberFormatException.
     */
    private fun parse(spec: String): List<Op> = spec.split(';').mapNotNull { part ->
        val t = part.trim()
        if (t.isEmpty()) return@mapNotNull null
        val kind = t[0]
        val args = t.substring(1).trim()
        when (kind) {
            'P' -> Op.Stroke(svg(args))
            'F' -> Op.Fill(svg(args))
            'R' -> parseNumbers(args).let { n ->
                Op.Stroke(Path().apply { addRoundRect(RectF(n[0], n[1], n[0] + n[2], n[1] + n[3]), n[4], n[4], Path.Direction.CW) })
            }
            'O' -> parseNumbers(args).let { n ->
                Op.Stroke(Path().apply { addCircle(n[0], n[1], n[2], Path.Direction.CW) })
            }
            'D' -> parseNumbers(args).let { n ->
                Op.Fill(Path().apply { addCircle(n[0], n[1], n[2], Path.Direction.CW) })
            }
            'A' -> parseNumbers(args).let { n ->
                Op.Stroke(Path().apply { addArc(RectF(n[0], n[1], n[2], n[3]), n[4], n[5]) })
            }
            else -> null
        }
    }

    /**
     * Splits on spaces or commas and drops blanks, so repeated separators are harmless. "A -1 6 25
     * 32 -135 90" yields six floats, including the negatives.
     */
    private fun parseNumbers(s: String): List<Float> =
        s.split(' ', ',').filter { it.isNotBlank() }.map { it.toFloat() }

    /** Trecho de caminho SVG com coordenadas na grade 24×24 — M/L/H/V/C/S/Q/Z (absolutos e relativos). */
    internal fun svg(d: String): Path {
        val p = Path()
        // Only the matches are kept, so separators vanish and signs split tokens: "10-5" gives
        // "10" and "-5", and "M9.8 2.7" gives M, 9.8, 2.7. Only the listed letters become command
        // tokens.
        val toks = Regex("[MmLlHhVvCcSsQqZz]|-?\\d*\\.?\\d+(?:e-?\\d+)?").findAll(d).map { it.value }.toList()
        var i = 0
        // (x, y) is the current point, (sx, sy) is the start of the current subpath that Z returns
        // to, and lastCtrl is the control point that S reflects.
        var x = 0f;  var y = 0f
        var sx = 0f; var sy = 0f
        var lastCtrlX = 0f; var lastCtrlY = 0f
        // Starting at 'M' makes numbers that open the string act as a moveto.
        var cmd = 'M'
        // Reads the next token and advances. Running out of tokens mid-command throws
        // IndexOutOfBoundsException.
        fun n(): Float = toks[i++].toFloat()
        while (i < toks.size) {
            // A number token keeps the previous command, so "L 1 2 3 4" draws two line segments.
            if (toks[i][0].isLetter()) cmd = toks[i++][0]
            val rel = cmd.isLowerCase()
            // For relative commands, every coordinate of one segment is offset from the point
            // where that segment starts, including all three pairs of C.
            val bx = if (rel) x else 0f
            val by = if (rel) y else 0f
            when (cmd.uppercaseChar()) {
                'M' -> { x = bx + n(); y = by + n(); sx = x; sy = y; p.moveTo(x, y); cmd = if (rel) 'l' else 'L'
                    lastCtrlX = x; lastCtrlY = y }
                'L' -> { x = bx + n(); y = by + n(); p.lineTo(x, y); lastCtrlX = x; lastCtrlY = y }
                'H' -> { x = bx + n(); p.lineTo(x, y); lastCtrlX = x; lastCtrlY = y }
                'V' -> { y = by + n(); p.lineTo(x, y); lastCtrlX = x; lastCtrlY = y }
                'C' -> { val cx1 = bx + n(); val cy1 = by + n(); val cx2 = bx + n(); val cy2 = by + n(); x = bx + n(); y = by + n()
                    lastCtrlX = cx2; lastCtrlY = cy2; p.cubicTo(cx1, cy1, cx2, cy2, x, y) }
                'S' -> { val cx1 = 2 * x - lastCtrlX; val cy1 = 2 * y - lastCtrlY; val cx2 = bx + n(); val cy2 = by + n(); x = bx + n(); y = by + n()
                    lastCtrlX = cx2; lastCtrlY = cy2; p.cubicTo(cx1, cy1, cx2, cy2, x, y) }
                'Q' -> { val cx = bx + n(); val cy = by + n(); x = bx + n(); y = by + n(); lastCtrlX = cx; lastCtrlY = cy; p.quadTo(cx, cy, x, y) }
                // Números depois de Z sem comando contam como L a partir do ponto inicial
                'Z' -> { p.close(); if (i < toks.size && !toks[i][0].isLetter()) cmd = 'L'
                    x = sx; y = sy; lastCtrlX = x; lastCtrlY = y }
                else -> i++
            }
        }
        return p
    }

    /** Drawable pronto para qualquer ImageView, em qualquer cor. */
    fun drawable(name: String, color: Int, sizePx: Int = 0): Drawable = IconDrawable(name, color, sizePx)

    /** Bitmap do ícone com margem em volta e círculo de fundo opcional. */
    fun bitmap(name: String, color: Int, sizePx: Int, bg: Int = 0, padPx: Int = 0): Bitmap {
        // createBitmap throws if sizePx is not positive. The bitmap starts fully transparent.
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // A bg of 0 skips the circle. Otherwise the circle is centred with radius sizePx/2, so for
        // 96 px it touches all four edges.
        if (bg != 0) {
            val cx = sizePx / 2f
            c.drawCircle(cx, cx, cx, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = bg })
        }
        // Bounds are set before drawing, so with sizePx 96 and padPx 16 the icon occupies 16 to
        // 80, a 64 px square.
        IconDrawable(name, color).apply { setBounds(padPx, padPx, sizePx - padPx, sizePx - padPx); draw(c) }
        return bmp
    }
}
