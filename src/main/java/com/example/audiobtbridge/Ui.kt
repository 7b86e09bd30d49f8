/*
 * Builds the app's views in code for a dark look, turning every size given in dp into pixels with
 * the screen density read once from the Context. The small helpers feed the larger ones: text
 * underlies button, label and the switch rows, and round underlies press, chip, card and sheet. lp
 * adds layout margins in dp. The only state shared by all the helpers is that cached density.
 * sheet takes a body view, detaches it from any earlier parent, wraps it in a ScrollView and
 * returns a bottom-anchored Dialog that the caller still has to show.
 */
package com.example.audiobtbridge

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

/** Kit de views feitas em código: medidas em dp, cores do tema escuro do Liame. */
class Ui(private val ctx: Context) {
    /**
     * Selects the background and text colour pair that button applies; no other helper reads it.
     */
    enum class Kind { PRIMARY, SECONDARY, QUIET, DANGER }

    /**
     * Read once when the Ui is built, so every later dp call uses the density of that moment.
     */
    private val density = ctx.resources.displayMetrics.density

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(1) = round(2.75) = 3 and dp(5) =
     * round(13.75) = 14.
     */
    fun dp(v: Int): Int = Math.round(v * density)
    /**
     * Not rounded, because corner radii take a float.
     */
    fun dpf(v: Float): Float = v * density

    /**
     * Children are centred vertically; switchRow builds its layout on this row.
     */
    fun row() = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * textSize takes the value in sp, so sizes given here scale with the user's font setting.
     */
    fun text(s: String, sp: Float, color: Int, bold: Boolean = false) = TextView(ctx).apply {
        text = s; textSize = sp; setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    /** LayoutParams com margens em dp (w/h em px ou -1/-2). */
    fun lp(w: Int = -1, h: Int = -2, weight: Float = 0f, top: Int = 0, left: Int = 0) =
        LinearLayout.LayoutParams(w, h, weight).apply { topMargin = dp(top); leftMargin = dp(left) }

    /** Fundo arredondado; [stroke] é a cor de uma borda de 1 dp (0 = sem borda). */
    fun round(color: Int, radius: Int, stroke: Int = 0) = GradientDrawable().apply {
        setColor(color); cornerRadius = dpf(radius.toFloat())
        if (stroke != 0) setStroke(dp(1), stroke)
    }

    /** Fundo que clareia enquanto pressionado. */
    fun press(color: Int, radius: Int): Drawable = StateListDrawable().apply {
        // The pressed state is added before the empty state set because StateListDrawable uses the
        // first entry that matches, and an empty set matches every state. A colour of 0 is
        // replaced by a fixed overlay colour instead of being passed through lighter.
        addState(intArrayOf(android.R.attr.state_pressed), round(if (color == 0) 0x33FFFFFF else lighter(color), radius))
        addState(intArrayOf(), round(color, radius))
    }

    /**
     * Adds 40 to each RGB channel, caps each at 255 and keeps the alpha. For example, 0xFF102030
     * becomes 0xFF384858, and a channel of 250 stops at 255.
     */
    private fun lighter(c: Int): Int {
        val r = minOf(255, (c shr 16 and 0xFF) + 40); val g = minOf(255, (c shr 8 and 0xFF) + 40)
        val b = minOf(255, (c and 0xFF) + 40)
        // -0x1000000 is the top-byte mask 0xFF000000 written as a signed Int, so the original
        // alpha is carried over.
        return (c and -0x1000000) or (r shl 16) or (g shl 8) or b
    }

    /** Botão de texto com o ícone à esquerda; as cores seguem [kind]. */
    fun button(text: String, kind: Kind, icon: String?, size: Float = 15f, onClick: () -> Unit): TextView {
        val (bg, fg) = when (kind) {
            Kind.PRIMARY -> 0xFF22D3EE.toInt() to 0xFF06202A.toInt()
            Kind.SECONDARY -> 0xFF1F2C44.toInt() to 0xFFE8EEF8.toInt()
            Kind.QUIET -> 0xFF162033.toInt() to 0xFFC9D3E5.toInt()
            Kind.DANGER -> 0xFF3A1820.toInt() to 0xFFFF8A80.toInt()
        }
        // The minimum height is 44 dp, with 14 dp of padding on each side, so short labels still
        // give a large touch target.
        return text(text, size, fg, true).apply {
            gravity = Gravity.CENTER; minimumHeight = dp(44)
            setPadding(dp(14), dp(8), dp(14), dp(8))
            background = press(bg, 14)
            if (icon != null) {
                // The relative start position puts the icon on the left in left-to-right layouts
                // and on the right in right-to-left ones. It takes the same colour as the text.
                setCompoundDrawablesRelativeWithIntrinsicBounds(IconDrawable(icon, fg, dp(18)), null, null, null)
                compoundDrawablePadding = dp(8)
            }
            // The callback ignores the view, so the callers' lambdas need no parameter.
            setOnClickListener { onClick() }
        }
    }

    /**
     * The corner radius is half of size, so the view is a circle at its minimum size; with size 44
     * the radius is 22 dp.
     */
    fun iconButton(icon: String, desc: String, tint: Int = 0xFFC9D3E5.toInt(), bg: Int = 0xFF162033.toInt(),
                   size: Int = 44, iconSize: Int = 20, onClick: () -> Unit) = ImageView(ctx).apply {
        setImageDrawable(IconDrawable(icon, tint, dp(iconSize)))
        scaleType = ImageView.ScaleType.CENTER
        contentDescription = desc
        background = press(bg, size / 2)
        minimumWidth = dp(size); minimumHeight = dp(size)
        setOnClickListener { onClick() }
    }

    /** Ícone num quadrado arredondado com fundo da cor do ícone, bem clara. */
    fun chip(icon: String, tint: Int, size: Int, iconSz: Int) = ImageView(ctx).apply {
        setImageDrawable(IconDrawable(icon, tint, dp(iconSz)))
        scaleType = ImageView.ScaleType.CENTER
        // The tint's RGB is kept and its alpha is replaced with a fixed low value. The radius is a
        // third of the size: at 36 dp it is 12 dp.
        background = round((tint and 0x00FFFFFF) or 0x26000000, size / 3)
        // These fixed layout params are replaced if a caller adds the chip with params of its own.
        layoutParams = LinearLayout.LayoutParams(dp(size), dp(size))
    }

    /** Título de seção em caixa alta. */
    fun label(s: String) = text(s, 11.5f, 0xFF8A96AE.toInt(), true).apply {
        letterSpacing = 0.08f; setPadding(dp(2), dp(16), 0, dp(6))
    }

    fun divider() = View(ctx).apply {
        setBackgroundColor(0xFF22304A.toInt())
        // The height is half a dp but never less than 1 px. At density 3, 3/2 = 1 px; at density
        // 1, 1/2 = 0, which is raised to 1.
        layoutParams = LinearLayout.LayoutParams(-1, maxOf(1, dp(1) / 2))
    }

    /**
     * The same padding goes on all four sides, and the radius defaults to 18 dp.
     */
    fun card(pad: Int, radius: Int = 18) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(pad), dp(pad), dp(pad), dp(pad))
        background = round(0xFF162033.toInt(), radius)
    }

    /** SeekBar de 0..[max]; [onMove] a cada passo (fromUser), [onDone] ao soltar. */
    fun seek(max: Int, value: Int, onMove: (Int, Boolean) -> Unit, onDone: (Int) -> Unit) = SeekBar(ctx).apply {
        // max is set before progress. A SeekBar's default max is 100, so setting progress first
        // would clamp a larger value to 100.
        this.max = max; progress = value
        setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // onMove also fires for changes made in code; the fromUser flag tells the two apart.
            override fun onProgressChanged(s: SeekBar, p: Int, fromUser: Boolean) = onMove(p, fromUser)
            override fun onStartTrackingTouch(s: SeekBar) {}
            // onDone receives the position at the moment the thumb is released.
            override fun onStopTrackingTouch(s: SeekBar) = onDone(s.progress)
        })
    }

    /** Linha com título, subtítulo opcional e o Switch como filho direto. */
    fun switchRow(title: String, sub: String?, checked: Boolean, onChange: (Boolean) -> Unit) = row().apply {
        setPadding(0, dp(10), 0, dp(10))
        val texts = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        texts.addView(text(title, 14.5f, 0xFFE8EEF8.toInt(), true))
        if (sub != null) texts.addView(text(sub, 12f, 0xFF8A96AE.toInt()))
        addView(texts, lp(0, -2, 1f))
        val sw = Switch(ctx).apply { isChecked = checked }
        sw.setOnCheckedChangeListener { _, on -> onChange(on) }
        addView(sw, lp(-2, -2, left = 10))
        // A click anywhere on the row flips the Switch, and that change reaches onChange through
        // the listener above.
        setOnClickListener { sw.toggle() }
    }

    /** Folha de baixo: título, subtítulo e [body] rolável. */
    fun sheet(title: String, sub: String?, body: View): Dialog {
        val d = Dialog(ctx)
        // Must run before setContentView; otherwise the window feature request throws.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(18), dp(20), dp(20))
            background = round(0xFF0B111E.toInt(), 24)
        }
        col.addView(text(title, 18f, 0xFFE8EEF8.toInt(), true))
        // An empty subtitle is skipped, the same as a null one.
        if (!sub.isNullOrEmpty()) col.addView(text(sub, 12.5f, 0xFF8A96AE.toInt()), lp(top = 2))
        (body.parent as? ViewGroup)?.removeView(body)
        // A view may have only one parent. The removeView just above prevents the
        // IllegalStateException that addView would throw when a body is reused.
        col.addView(ScrollView(ctx).apply { addView(body) }, lp(top = 12))
        d.setContentView(col)
        // The transparent window background lets the rounded corners of col show. The sheet sits
        // at the bottom edge and spans the full width.
        d.window?.apply {
            setBackgroundDrawable(ColorDrawable(0))
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // The dialog is returned without being shown; the caller calls show().
        return d
    }
}
