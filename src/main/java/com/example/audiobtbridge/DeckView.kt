/*
 * Shows a deck of button pages as a scrolling grid, runs a button's action when it is tapped, and
 * in edit mode lets the user add, edit, reorder and delete buttons and pages. Changes are saved
 * through DeckStore. render tears down and rebuilds the whole view tree from pages and page,
 * records each tile and its status label, then calls refresh. refresh updates the PC line,
 * repaints every status label and lets followMode switch pages by context. Drag reordering runs
 * through each tile's touch listener and a shared Drag snapshot, and the button list changes only
 * after the drop animation ends. Dialogs work on local copies, and every committing action saves
 * and then renders.
 */
package com.example.audiobtbridge

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

/**
 * onTrackpad, when given, takes over trackpad-type buttons instead of DeckStore.run. When it is
 * null, those buttons go through DeckStore.run like any other button.
 */
class DeckView(private val act: Activity, private val onTrackpad: (() -> Unit)? = null) : ScrollView(act) {
    private val ui = Ui(act)
    private val root = LinearLayout(act)
    /**
     * A mutable list that dialogs edit in place (add, removeAt, pages[i] = copy); save() writes it
     * back whole.
     */
    private var pages = DeckStore.load(act)
    /**
     * Index of the shown page. render reads it with getOrNull, so an out-of-range value shows an
     * empty grid rather than failing.
     */
    private var page = 0
    /**
     * Changes what a tap and a long-press do, swaps tile backgrounds for dashed outlines and adds
     * the "+" cell and "+ página" tab.
     */
    private var editing = false
    private val main = Handler(Looper.getMainLooper())
    /**
     * Index of the tile whose status label shows the ✓ after a run; -1 means none.
     */
    private var flashIndex = -1
    /**
     * Rebuilt on every render in button order, so position i matches flashIndex and the button's
     * index on the page.
     */
    private val stateViews = ArrayList<Pair<DeckButton, TextView>>()
    /**
     * Created once and moved into each new header, so its text and colour survive re-renders.
     */
    private val pcLine = ui.text("", 12f, 0xFF8A96AE.toInt())
    /**
     * Holds the views actually placed in the rows (the grip wrapper in edit mode), in button
     * order; drag indices point into this list.
     */
    private val tiles = ArrayList<View>()
    /**
     * Last Modes.changedAt value already handled by followMode.
     */
    private var seenModeAt = 0L
    /**
     * Page to return to when the context mode ends; -1 while no mode switch is active.
     */
    private var pageBeforeMode = -1

    init {
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(20))
        setBackgroundColor(0xFF0B111E.toInt())
        // Fill-viewport lets root stretch to the screen height even when the grid is short.
        setFillViewport(true); isVerticalScrollBarEnabled = false
        // Unclipped children let a lifted, scaled tile draw outside its row during a drag.
        root.clipChildren = false
        root.clipToPadding = false
        addView(root)
        // Builds the first tree immediately, so the view is populated as soon as it is
        // constructed.
        render()
    }

    // Gira o Deck com a orientação (retrato: 3 colunas; paisagem: 5).
    override fun onConfigurationChanged(newConfig: Configuration) { super.onConfigurationChanged(newConfig); render() }

    // Deck por contexto (opt-in): ao entrar jogo → vai para a página "Jogo"; em reunião →
    // "Reunião"; qualquer outro modo → volta à página em que estava. Só reage quando
    // Modes.changedAt muda, e nunca durante a edição.
    private fun followMode() {
        // Each mode change is handled once. While editing, the change stays unconsumed and is
        // picked up by the first refresh after editing ends.
        if (Modes.changedAt == seenModeAt || editing) return
        seenModeAt = Modes.changedAt
        // seenModeAt is updated before the opt-in check, so a change that arrives while following
        // is off is consumed and will not act later.
        if (!Modes.follow(act)) return
        // Targets, in the app's language, are matched as lowercase substrings of page names.
        // "reuni" matches "Reunião", and the first matching page wins.
        val target = when (Modes.current) { LinkProto.MODE_GAME -> tr("jogo"); LinkProto.MODE_MEETING -> tr("reuni"); else -> null }
        if (target == null) {
            // Returns only when the saved page still exists and differs from the current one; the
            // saved value is cleared either way.
            if (pageBeforeMode in pages.indices && pageBeforeMode != page) { page = pageBeforeMode; render() }
            pageBeforeMode = -1
        } else {
            // Example: with pages [Geral, Jogo] and mode game, target "jogo" matches index 1.
            val idx = pages.indexOfFirst { it.name.lowercase().contains(target) }
            // No matching page, or already on it: nothing is recorded, so the later return step
            // has nothing to undo.
            if (idx < 0 || idx == page) return
            // Only the first switch records a page. Example: page 0 → game goes to 2 → meeting
            // goes to 3, and a later other mode returns to 0.
            if (pageBeforeMode < 0) pageBeforeMode = page
            page = idx; render()
        }
    }

    // Atualiza a linha do PC e o estado atual de cada botão.
    fun refresh() { try {
        // followMode runs first, so a page switch re-renders before the labels are painted.
        followMode()
        // A locked PC matters only once a secure link exists; unpaired wins in the message below.
        val locked = SecureLink.secure && RemoteInput.pcLocked
        pcLine.text = when {
            !SecureLink.secure -> tr("Não pareado: pareie em Ajustes para usar o Deck")
            locked -> tr("PC bloqueado: atalhos e textos só funcionam com o PC desbloqueado")
            else -> "🔒 " + SecureLink.pairedPcName
        }
        pcLine.setTextColor(if (SecureLink.secure && !locked) 0xFF8A96AE.toInt() else 0xFFFF8A80.toInt())
        // The flashed tile is recognised by position, which matches because stateViews is rebuilt
        // in button order.
        stateViews.forEachIndexed { i, (b, v) -> paintState(b, v, i == flashIndex) }
    } catch (e: Exception) { CrashLog.record(act, "Deck", e) } }

    // Recarrega do disco.
    fun reload() { pages = DeckStore.load(act); page = page.coerceAtMost(pages.size - 1); render() }

    /**
     * Builds a page tab: on selects the highlighted colours; the optional long-press handler
     * consumes the event by returning true.
     */
    private fun pill(label: String, on: Boolean, click: () -> Unit, long: (() -> Unit)? = null) =
        TextView(act).apply {
            text = label; textSize = 13f; typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setTextColor(if (on) 0xFF0B111E.toInt() else 0xFFC9D3E5.toInt())
            background = ui.press(if (on) 0xFFE8EEF8.toInt() else 0xFF162033.toInt(), 20)
            setPadding(ui.dp(16), 0, ui.dp(16), 0)
            isClickable = true; setOnClickListener { click() }
            if (long != null) setOnLongClickListener { long(); true }
        }

    /**
     * Every rebuild goes through here, so a failure is logged instead of escaping into a click
     * handler or init.
     */
    private fun render() { try { renderUnsafe() } catch (e: Exception) { CrashLog.record(act, "Deck", e) } }

    private fun renderUnsafe() {
        // The old tiles are about to be discarded, so any drag holding them and its auto-scroll
        // loop must stop first.
        cancelDrag()
        // stateViews and tiles must hold only the tiles created by this pass.
        root.removeAllViews(); stateViews.clear(); tiles.clear()

        // The header row shows the title and PC line on the left with weight 1, then the
        // Editar/Pronto toggle and the settings gear.
        root.addView(ui.row().apply {
            addView(LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL
                addView(ui.text("Deck", 21f, 0xFFE8EEF8.toInt(), true))
                (pcLine.parent as? ViewGroup)?.removeView(pcLine)
                addView(pcLine)
            }, ui.lp(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(ui.button(tr(if (editing) "Pronto" else "Editar"), if (editing) Ui.Kind.PRIMARY else Ui.Kind.QUIET,
                if (editing) "check" else "edit", 13f, { editing = !editing; render() }),
                LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(44)))
            addView(ui.iconButton("gear", tr("Ajustes do Deck (OBS, restaurar padrão)")) { obsDialog() },
                ui.lp(ui.dp(44), ui.dp(44), left = 6))
        })

        // Abas de página
        val tabBar = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
        // Tapping a tab selects it; long-pressing opens the rename/delete dialog, even outside
        // edit mode.
        pages.forEachIndexed { i, p ->
            tabBar.addView(pill(p.name, i == page, { page = i; render() }, { pageDialog(i) }),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(40)).apply { rightMargin = ui.dp(8) })
        }
        if (editing) tabBar.addView(TextView(act).apply {
            text = tr("+ página"); textSize = 13f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
            setTextColor(0xFF22D3EE.toInt()); background = dashed(20); setPadding(ui.dp(14), 0, ui.dp(14), 0)
            isClickable = true
            setOnClickListener {
                // The new page is named from the next count (3 pages → "Página 4"), becomes
                // current, and is saved at once.
                pages.add(DeckPage(trf("Página {}", pages.size + 1), emptyList())); page = pages.size - 1
                save(); render()
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(40)))
        root.addView(HorizontalScrollView(act).apply { isHorizontalScrollBarEnabled = false; addView(tabBar) }, ui.lp(top = 12))

        // Landscape gets 5 columns and everything else gets 3; onConfigurationChanged re-renders
        // to apply it.
        val cols = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 5 else 3
        val buttons = pages.getOrNull(page)?.buttons ?: emptyList()
        // Edit mode adds one trailing cell for the "+" tile.
        val cells = buttons.size + if (editing) 1 else 0
        var row: LinearLayout? = null
        for (i in 0 until cells) {
            // A new row starts every cols cells. Example: 7 cells with 3 columns start rows at i =
            // 0, 3 and 6.
            if (i % cols == 0) row = LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL; clipChildren = false
                root.addView(this, ui.lp(top = 8))
            }
            // Only real buttons go into tiles, so tiles[i] always corresponds to buttons[i].
            val tile: View = if (i < buttons.size) tile(buttons[i], i).also { tiles.add(it) } else addTile()
            // The row is never null here because i = 0 always creates one; later cells get a left
            // gap.
            row!!.addView(tile, LinearLayout.LayoutParams(0, ui.dp(104), 1f).apply { if (i % cols > 0) leftMargin = ui.dp(8) })
        }
        // Pads the last row with weighted spacers so its tiles keep the column width. Example: 7
        // cells, 3 columns → rest 1 → 2 spacers.
        val rest = cells % cols
        if (rest != 0) repeat(cols - rest) {
            row?.addView(View(act), LinearLayout.LayoutParams(0, 1, 1f).apply { leftMargin = ui.dp(8) })
        }

        root.addView(ui.text(if (editing) tr("Toque para editar · segure e arraste para mudar de lugar · segure uma página para renomear")
            else if (buttons.isEmpty()) tr("Página vazia — toque em Editar para adicionar botões.")
            else tr("Toque executa · segure um botão para editar"), 12f, 0xFF8A96AE.toInt())
            .apply { gravity = Gravity.CENTER }, ui.lp(top = 14))

        // Paints the freshly created status labels and the PC line.
        refresh()
    }

    /**
     * Transparent fill with a dashed outline: dashes of 6 dp, gaps of 4 dp, stroke at least 2 px.
     */
    private fun dashed(radiusDp: Int) = GradientDrawable().apply {
        setColor(0); cornerRadius = ui.dpf(radiusDp.toFloat())
        setStroke(ui.dp(1).coerceAtLeast(2), 0xFF33415C.toInt(), ui.dpf(6f), ui.dpf(4f))
    }

    /**
     * Builds one button tile. index is its position on the current page and is used for editing,
     * flashing and dragging.
     */
    private fun tile(b: DeckButton, index: Int): View {
        val t = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setPadding(ui.dp(6), ui.dp(8), ui.dp(6), ui.dp(6))
            background = if (editing) dashed(20) else ui.press(0xFF162033.toInt(), 20)
            isClickable = true; contentDescription = b.label
        }
        // A null icon key falls back to showing the button's emoji text in the chip.
        val key = DeckStore.iconFor(b)
        val chip = FrameLayout(act).apply { background = ui.round(0xFF0F1728.toInt(), 12) }
        if (key != null) chip.addView(ImageView(act).apply {
            setImageDrawable(Icons.drawable(key, DeckStore.tint(b.color)))
        }, FrameLayout.LayoutParams(ui.dp(21), ui.dp(21), Gravity.CENTER))
        else chip.addView(TextView(act).apply {
            text = b.emoji; textSize = 19f; gravity = Gravity.CENTER
        }, FrameLayout.LayoutParams(-1, -1))
        t.addView(chip, LinearLayout.LayoutParams(ui.dp(40), ui.dp(40)))
        t.addView(ui.text(b.label, 13f, 0xFFE8EEF8.toInt(), true).apply {
            gravity = Gravity.CENTER; maxLines = 2
        }, ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, top = 6))
        val stateLabel = ui.text("", 10.5f, 0xFF8A96AE.toInt()).apply { gravity = Gravity.CENTER; maxLines = 1 }
        t.addView(stateLabel, ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, top = 1))
        // Registered in creation order, which keeps stateViews aligned with tiles.
        stateViews.add(b to stateLabel)
        // In edit mode a tap opens the editor. Otherwise it gives haptic feedback and runs the
        // action, logging any exception against the button label.
        t.setOnClickListener {
            if (editing) editDialog(index) else {
                t.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                try { run(b, index) } catch (e: Exception) { CrashLog.record(act, "Deck: ${b.label}", e) }
            }
        }
        // A long-press starts a drag in edit mode; outside edit mode it opens the editor directly.
        t.setOnLongClickListener { if (editing) startDrag(t, index) else editDialog(index); true }
        // Returns false for ACTION_DOWN so click and long-press detection still work. The raw down
        // point is saved because startDrag runs later, from the long-press callback.
        t.setOnTouchListener { _, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> { downRawX = ev.rawX; downRawY = ev.rawY; false }
                // Moves are consumed only by the tile that owns the current drag; other touches
                // fall through to normal handling.
                MotionEvent.ACTION_MOVE -> if (drag?.touch === t) {
                    try { moveDrag(ev.rawX, ev.rawY) } catch (e: Exception) { CrashLog.record(act, "Deck", e) }; true
                } else false
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                    if (drag?.touch === t) {
                        // ACTION_UP commits the chosen slot; ACTION_CANCEL sends the tile back to
                        // its own slot.
                        try { dropDrag(ev.actionMasked == MotionEvent.ACTION_UP) }
                        catch (e: Exception) { CrashLog.record(act, "Deck", e) }; true
                    } else false
                else -> false
            }
        }
        // The edit-mode wrapper adds a grip icon. This wrapper is what gets stored in tiles and
        // dragged, while t keeps receiving the touch events.
        if (editing) return FrameLayout(act).apply {
            addView(t, FrameLayout.LayoutParams(-1, -1))
            addView(ImageView(act).apply {
                setImageDrawable(Icons.drawable("grip", 0xFF6F7C96.toInt()))
                alpha = 0.9f; isClickable = false
            }, FrameLayout.LayoutParams(ui.dp(16), ui.dp(16), Gravity.TOP or Gravity.END).apply {
                topMargin = ui.dp(8); rightMargin = ui.dp(8)
            })
            clipChildren = false
        }
        return t
    }

    // Arrasto de reordenação (modo edição): o tile levantado segue o dedo e os outros deslizam
    // para os slots; a lista só muda ao soltar. downRaw* guarda o último ACTION_DOWN.
    private var downRawX = 0f
    private var downRawY = 0f
    /**
     * from is the original index; view is the stored tile that moves; touch is the view whose
     * listener drives the drag; slots is the layout snapshot taken at start.
     */
    private class Drag(val from: Int, val view: View, val touch: View,
                       val slots: List<RectF>,
                       val startRawX: Float, val startRawY: Float, val startScroll: Int) {
        /**
         * Latest finger position, used by autoScroll to re-run moveDrag, and the slot the tile
         * would drop into.
         */
        var rawX = startRawX; var rawY = startRawY; var target = from
    }
    private var drag: Drag? = null
    /**
     * Runs every 16 ms while a drag exists and stops re-posting once drag is null. Inside a 72 dp
     * band at the top or bottom it scrolls up to 14 dp per tick, scaled by depth. Example: 36 dp
     * into the top band → −0.5 × 14 = −7 dp.
     */
    private val autoScroll = object : Runnable {
        override fun run() {
            val d = drag ?: return
            val loc = IntArray(2); this@DeckView.getLocationOnScreen(loc)   // coordenadas de tela,
            val band = ui.dpf(72f)                                          // alinhadas com rawY
            val top = loc[1] + band; val bottom = loc[1] + height - band
            val dy = when {
                d.rawY < top -> -((top - d.rawY) / band).coerceAtMost(1f) * ui.dpf(14f)
                d.rawY > bottom -> ((d.rawY - bottom) / band).coerceAtMost(1f) * ui.dpf(14f)
                else -> 0f
            }
            // The finger may be still while the content scrolls, so the drag is re-evaluated to
            // keep the tile under the finger and update the target.
            if (dy != 0f) { scrollBy(0, dy.toInt()); moveDrag(d.rawX, d.rawY) }
            main.postDelayed(this, 16)
        }
    }

    /**
     * Rectangle from the parent's left/top plus the view's left/top and size; for a tile in a grid
     * row this places it within root.
     */
    private fun slotOf(t: View): RectF {
        val p = t.parent as View
        val x = p.left + t.left.toFloat(); val y = p.top + t.top.toFloat()
        return RectF(x, y, x + t.width, y + t.height)
    }

    private fun startDrag(t: View, index: Int) {
        // Ignores a second long-press during a drag and any index without a tile.
        if (drag != null || index !in tiles.indices) return
        // Slot rectangles are measured once here; every later move compares against this fixed
        // snapshot.
        val tile = tiles[index]; val slots = tiles.map { slotOf(it) }
        // If any tile is unmeasured the drag does not start, although the long-press is still
        // consumed.
        if (slots.any { it.width() <= 0f }) return   // layout ainda sem medida
        // Starts from the ACTION_DOWN point, not the long-press moment, so the tile's offset is
        // measured from where the finger first landed.
        drag = Drag(index, tile, t, slots, downRawX, downRawY, scrollY)
        // Stops the enclosing ScrollView and other ancestors from taking the following moves as a
        // scroll.
        t.parent?.requestDisallowInterceptTouchEvent(true)
        tile.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        (tile.parent as? View)?.translationZ = ui.dpf(12f)
        tile.animate().scaleX(1.07f).scaleY(1.07f).alpha(0.94f)
            .translationZ(ui.dpf(12f)).setDuration(120).start()
        // Removing first guarantees only one auto-scroll loop runs.
        main.removeCallbacks(autoScroll); main.post(autoScroll)
    }

    private fun moveDrag(rawX: Float, rawY: Float) {
        val d = drag ?: return
        d.rawX = rawX; d.rawY = rawY
        d.view.translationX = rawX - d.startRawX
        // Adds the scroll made since the start. Example: scrolling 50 px down with a still finger
        // moves the tile 50 px down in content, keeping it under the finger.
        d.view.translationY = rawY - d.startRawY + (scrollY - d.startScroll)   // rola também move
        val loc = IntArray(2); getLocationOnScreen(loc)
        // Converts screen coordinates to root content coordinates so they compare with the slot
        // rectangles.
        val px = rawX - loc[0]; val py = rawY - loc[1] + scrollY   // coordenadas de conteúdo
        // Picks the slot whose centre is closest; squared distance is enough because it is only
        // compared.
        var best = d.target; var bestDist = Float.MAX_VALUE
        d.slots.forEachIndexed { i, r ->
            val dx = px - r.centerX(); val dy = py - r.centerY()
            val dist = dx * dx + dy * dy
            if (dist < bestDist) { bestDist = dist; best = i }
        }
        // Neighbours animate and the tick haptic fires only when the target actually changes, not
        // on every move.
        if (best != d.target) {
            d.target = best
            d.view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            tiles.forEachIndexed { i, v ->
                if (i == d.from) return@forEachIndexed
                // Each other tile slides from its own slot to the slot DeckStore.slotWhileMoving
                // assigns it for this from/target pair.
                val s = DeckStore.slotWhileMoving(i, d.from, d.target)
                v.animate().translationX(d.slots[s].left - d.slots[i].left)
                    .translationY(d.slots[s].top - d.slots[i].top).setDuration(160).start()
            }
        }
    }

    private fun dropDrag(commit: Boolean) {
        val d = drag ?: return
        // Cleared first so later moves and the auto-scroll loop stop at once.
        drag = null
        main.removeCallbacks(autoScroll)
        val target = if (commit) d.target else d.from
        val pg = page
        // Captured by identity; settle uses it to detect that the list was replaced while the
        // animation ran.
        val before = pages.getOrNull(pg)?.buttons
        val settle = Runnable {   // após a animação: aplica a nova ordem e refaz a grade
            // Skips if a new drag started, the page changed, or the button list object was
            // replaced (for example by reload or a saved edit) before the animation ended.
            if (drag != null || page != pg || pages.getOrNull(pg)?.buttons !== before) return@Runnable
            if (before != null && target != d.from) {
                val newList = DeckStore.moved(before, d.from, target)
                // Saves only when DeckStore.moved returns a different list object.
                if (newList !== before) { pages[pg] = pages[pg].copy(buttons = newList); save() }
            }
            // Runs even when nothing moved, so the translations, scale and z of the dropped and
            // shifted tiles are reset.
            render()   // render também zera as translações
        }
        // Animates the dropped tile into its target slot, then applies the order in settle; errors
        // inside the end action are logged.
        d.view.animate().translationX(d.slots[target].left - d.slots[d.from].left)
            .translationY(d.slots[target].top - d.slots[d.from].top)
            .scaleX(1f).scaleY(1f).alpha(1f).translationZ(0f).setDuration(140)
            .withEndAction { try { settle.run() } catch (e: Exception) {
                CrashLog.record(act, "Deck", e) } }
            .start()
        // The confirming haptic fires only when the position changes.
        if (target != d.from) d.view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    }

    private fun cancelDrag() {   // descarta um arrasto em andamento (ex.: ao refazer a grade)
        drag = null
        main.removeCallbacks(autoScroll)
    }

    private fun run(b: DeckButton, index: Int) {
        // A trackpad button with a handler never goes to DeckStore.run; it checks pairing, then
        // opens the trackpad.
        if (b.type == DeckStore.L_TRACKPAD && onTrackpad != null) {
            if (!SecureLink.secure) toast(tr("Pareie com o PC primeiro")) else onTrackpad.invoke()
            return   // sem flash: o botão não "executou", só abriu a tela de trackpad
        }
        // DeckStore.run may return a message, which is shown as a toast.
        val msg = DeckStore.run(act, b)
        msg?.let { toast(it) }
        // Sem ✓ para as recusas (pareamento, permissão, área vazia): comparadas já traduzidas, como run as devolve.
        if (msg != null && listOf("Pareie com o PC primeiro", "Pareie com o PC (Ajustes → Parear) para usar o Deck", "Pareie o celular com o PC (Ajustes → Parear)",
                "Ative a webcam uma vez no app (permissão)", "Área de transferência vazia").any { msg == tr(it) }) return
        // Shows the ✓ on this tile right away.
        flashIndex = index; refresh()
        // After 900 ms the ✓ is cleared only if it still belongs to this index, so a newer tap
        // keeps its own ✓.
        main.postDelayed({ if (flashIndex == index) { flashIndex = -1; refresh() } }, 900)
    }

    fun toast(s: String) = Toast.makeText(act, s, Toast.LENGTH_SHORT).show()

    // Legenda de estado de cada botão (mic, câmera, perfil, mídia, cena...). Sem estado conhecido → em branco.
    private fun paintState(b: DeckButton, label: TextView, flash: Boolean) {
        // The ✓ overrides the normal status and its colour.
        if (flash) { label.text = "✓"; label.setTextColor(0xFF22D3EE.toInt()); return }
        val p = Profiles.prefs(act)
        val (text, color) = when (b.type) {
            // Each '+'-separated key goes through MacKeys.label and is rejoined with '+'.
            DeckStore.HOTKEY -> b.arg.split('+').joinToString("+") { MacKeys.label(it) } to 0xFF8A96AE.toInt()
            DeckStore.MEDIA -> {
                val key = b.arg.trim().lowercase()
                // Only a "play" button reflects the PC media state, and only when
                // PcMedia.hasMedia; other media buttons stay blank.
                if (key == "play" && PcMedia.hasMedia)   // mídia do PC = estado real
                    (if (PcMedia.playing) "tocando" else "pausado") to 0xFF8A96AE.toInt()
                else "" to 0xFF8A96AE.toInt()
            }
            // Shows the text after "scene:". Example: "scene:Live" → "Live"; no prefix → blank.
            DeckStore.OBS -> b.arg.substringAfter("scene:", "") to 0xFF8A96AE.toInt()
            // An empty argument is treated as Profiles.GAME.id.
            DeckStore.L_PROFILE -> if (Profiles.currentId(act) == b.arg.trim().ifEmpty { Profiles.GAME.id })
                "ativo" to 0xFF22D3EE.toInt() else "" to 0xFF8A96AE.toInt()
            DeckStore.L_CAM -> if (p.getBoolean("cam_enabled", false)) "ligada" to 0xFF22D3EE.toInt()
                else "desligada" to 0xFF8A96AE.toInt()
            DeckStore.L_MIC -> when {
                MicController.muted -> tr("MUDO") to 0xFFFF8A80.toInt()
                !MicController.streaming -> "" to 0xFF8A96AE.toInt()
                else -> tr("mic ativo") to 0xFF22D3EE.toInt()
            }
            DeckStore.L_PCLINK -> tr("PC → celular") to 0xFF8A96AE.toInt()
            DeckStore.L_CLIP -> tr("celular → PC") to 0xFF8A96AE.toInt()
            DeckStore.L_MIRROR -> if (MirrorService.active) "ativo" to 0xFF22D3EE.toInt()
                else "" to 0xFF8A96AE.toInt()
            // Auto-run sequences show "ao conectar"; other sequences show how many steps
            // DeckSeq.plan produces from the parsed argument.
            DeckStore.L_SEQ -> if (DeckSeq.isAuto(act, b)) tr("ao conectar") to 0xFF22D3EE.toInt()
                else trf("{} ações", DeckSeq.plan(DeckSeq.parse(b.arg)).size) to 0xFF8A96AE.toInt()
            DeckStore.L_TRACKPAD -> "abrir" to 0xFF8A96AE.toInt()
            DeckStore.L_SHOT -> tr("→ galeria") to 0xFF8A96AE.toInt()
            DeckStore.L_OCR -> tr("→ PC") to 0xFF8A96AE.toInt()
            else -> "" to 0xFF8A96AE.toInt()
        }
        // Text is reassigned only when it differs, so a refresh does not reset unchanged labels.
        if (label.text != text) label.text = text
        label.setTextColor(color)
    }

    /**
     * The "+" cell opens the editor with index −1, which means a new button.
     */
    private fun addTile() = TextView(act).apply {
        text = "+"; textSize = 30f; gravity = Gravity.CENTER; setTextColor(0xFF22D3EE.toInt())
        contentDescription = tr("Novo botão")
        background = dashed(20)
        isClickable = true; setOnClickListener { editDialog(-1) }
    }

    /**
     * Writes the entire pages list, not just the changed page.
     */
    private fun save() = DeckStore.save(act, pages)

    /**
     * Single-line text field with white text; ctx defaults to the activity.
     */
    private fun field(hint: String, value: String, ctx: Context = act) = EditText(ctx).apply {
        setText(value); this.hint = hint; setTextColor(0xFFFFFFFF.toInt()); setHintTextColor(0xFF888888.toInt()); inputType = InputType.TYPE_CLASS_TEXT
    }

    private fun editDialog(index: Int) {
        // A missing index (−1 from the "+" tile) starts from a default hotkey button with an empty
        // argument.
        val cur = pages[page].buttons.getOrNull(index) ?: DeckButton(tr("Novo"), "", DeckStore.COLORS[1], DeckStore.HOTKEY, "")
        // Local picks that the pickers change; nothing reaches pages until Salvar.
        var type = cur.type; var color = cur.color; var emoji = cur.emoji
        val box = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(ui.dp(18), ui.dp(8), ui.dp(18), 0) }
        val name = field(tr("Nome"), cur.label)
        val arg = field("", cur.arg)
        val typeBtn = android.widget.Button(act).apply { isAllCaps = false }
        val iconBtn = android.widget.Button(act).apply { isAllCaps = false }
        // Passos da sequência (só visíveis quando a ação é uma sequência).
        val steps = if (cur.type == DeckStore.L_SEQ) DeckSeq.parse(cur.arg).toMutableList()
        else mutableListOf<DeckSeq.Step>()
        val stepsBox = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        // Disparo automático ao conectar: vale para o PC pareado atual.
        val pc = SecureLink.currentPcId.takeIf { SecureLink.secure }
        val autoSwitch = Switch(act).apply {
            text = if (pc != null) trf("Rodar ao conectar a {}",
                SecureLink.pairedPcName.ifBlank { "este PC" })
                else tr("Rodar ao conectar (conecte ao PC para ativar)")
            setTextColor(0xFFFFFFFF.toInt()); isEnabled = pc != null
            // Only an existing button can start checked; a new one always starts off.
            isChecked = index >= 0 && DeckSeq.isAuto(act, cur)
        }
        val addRow = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
        addBtn(addRow, tr("+ Ação")) {
            // Teto de DeckSeq.MAX_STEPS passos, checado antes de abrir o seletor.
            if (steps.size >= DeckSeq.MAX_STEPS) { toast(trf("Até {} passos", DeckSeq.MAX_STEPS)); return@addBtn }
            val all = NotifBar.choices(act).filter { it.type != DeckStore.L_SEQ }   // sem sequência dentro de sequência
            AlertDialog.Builder(act).setTitle(tr("Ação")).setItems(all.map { it.label as CharSequence }.toTypedArray()) { _, which ->
                steps.add(DeckSeq.Step.Run(all[which])); paintSteps(stepsBox, steps)
            }.show()
        }
        addBtn(addRow, tr("+ Pausa")) {
            if (steps.size >= DeckSeq.MAX_STEPS) { toast(trf("Até {} passos", DeckSeq.MAX_STEPS)); return@addBtn }
            // Wait durations come from DeckSeq.WAITS; the chosen entry is stored as a Wait step.
            AlertDialog.Builder(act).setTitle(tr("Pausa")).setItems(DeckSeq.WAITS.map { DeckSeq.waitLabel(it) as CharSequence }.toTypedArray()) { _, which ->
                steps.add(DeckSeq.Step.Wait(DeckSeq.WAITS[which])); paintSteps(stepsBox, steps)
            }.show()
        }
        // These two views must stay the last two children of stepsBox, because paintSteps keeps
        // the last two and inserts step rows before them.
        stepsBox.addView(addRow, ui.lp(top = 6))
        stepsBox.addView(autoSwitch, ui.lp(top = 6))
        paintSteps(stepsBox, steps)
        typeBtn.setOnClickListener {
            // Each TYPES entry is used as (id, display name, argument hint); the picker lists the
            // display names.
            val names = DeckStore.TYPES.map { it.second as CharSequence }.toTypedArray()
            AlertDialog.Builder(act).setItems(names) { _, which ->
                type = DeckStore.TYPES[which].first
                paintType(typeBtn, arg, stepsBox, type, emoji, color, iconBtn)
            }.show()
        }
        // Editor de ícone: lista os ícones + campo de emoji.
        iconBtn.setOnClickListener {
            // iconPicker reports "" for automatic, "ic:<key>" for a grid icon, or typed emoji
            // text.
            iconPicker(color) { v -> emoji = v; paintIcon(emoji, color, type, arg, iconBtn) }
        }
        paintType(typeBtn, arg, stepsBox, type, emoji, color, iconBtn)

        val colors = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
        // Tapping a swatch dims every swatch to 0.35 alpha, fully shows the chosen one and
        // repaints the icon preview in the new colour.
        DeckStore.COLORS.forEach { c ->
            val sw = View(act).apply { background = ui.round(DeckStore.tint(c), 8); contentDescription = tr("Cor") }
            sw.setOnClickListener { color = c
                for (i in 0 until colors.childCount) colors.getChildAt(i).alpha = 0.35f
                sw.alpha = 1f; paintIcon(emoji, color, type, arg, iconBtn) }
            sw.alpha = if (c == color) 1f else 0.35f
            colors.addView(sw, LinearLayout.LayoutParams(ui.dp(30), ui.dp(30)).apply { rightMargin = ui.dp(6) })
        }
        box.addView(name); box.addView(typeBtn); box.addView(arg); box.addView(stepsBox)
        box.addView(iconBtn)
        box.addView(colors, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(10) })

        val dlg = AlertDialog.Builder(act).setTitle(tr(if (index < 0) "Novo botão" else "Editar botão"))
            .setView(box)
            .setPositiveButton(tr("Salvar")) { _, _ ->
                val updated = DeckButton(name.text.toString().ifBlank { tr("Botão") }, emoji, color, type,
                    if (type == DeckStore.L_SEQ) DeckSeq.encode(steps) else arg.text.toString())
                // setAuto is called when either the old or the new type is a sequence. It receives
                // false whenever the new type is not L_SEQ.
                if (pc != null && (type == DeckStore.L_SEQ || cur.type == DeckStore.L_SEQ))
                    // Changing a sequence to another type passes false, so its auto-run entry is
                    // turned off; cur identifies the old button.
                    DeckSeq.setAuto(act, pc, updated, type == DeckStore.L_SEQ && autoSwitch.isChecked, cur)
                // index < 0 appends a new button; otherwise it replaces the one at index.
                val list = pages[page].buttons.toMutableList()
                if (index < 0) list.add(updated) else list[index] = updated
                pages[page] = pages[page].copy(buttons = list); save(); render()
            }
            .setNegativeButton(tr("Cancelar"), null)
        // Delete exists only for existing buttons; a sequence first has its auto-run turned off
        // for the paired PC.
        if (index >= 0) dlg.setNeutralButton(tr("Excluir")) { _, _ ->
            if (pc != null && cur.type == DeckStore.L_SEQ) DeckSeq.setAuto(act, pc, cur, false)
            pages[page] = pages[page].copy(buttons = pages[page].buttons.filterIndexed { i, _ -> i != index }); save(); render()
        }
        dlg.show()
    }

    // Lista numerada da sequência, com reordenar (↑) e remover (✕). Ordem de execução = ordem daqui.
    private fun paintSteps(box: LinearLayout, steps: MutableList<DeckSeq.Step>) {
        while (box.childCount > 2) box.removeViewAt(0)   // mantém a linha "+ Ação/+ Pausa" e o interruptor no fim
        // Rows are numbered from 1 and inserted at index i, ahead of the two fixed trailing views.
        steps.forEachIndexed { i, s ->
            val n = i + 1
            val row = LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                background = ui.round(0xFF162033.toInt(), 10)
            }
            val desc = when (s) {
                is DeckSeq.Step.Run -> s.b.label
                is DeckSeq.Step.Wait -> trf("pausa de {}", DeckSeq.waitLabel(s.ms))
            }
            row.addView(TextView(act).apply {
                text = "$n.  $desc"
                setTextColor(if (s is DeckSeq.Step.Wait) 0xFF8A96AE.toInt() else 0xFFFFFFFF.toInt())
                textSize = 15f; setPadding(ui.dp(8), ui.dp(9), ui.dp(4), ui.dp(9))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            // Each row button repaints the whole list after its action, so numbering and enabled
            // states stay current.
            fun rowBtn(txt: String, description: String, enabled: Boolean, onTap: () -> Unit) {
                row.addView(TextView(act).apply {
                    text = txt; textSize = 17f; gravity = Gravity.CENTER; contentDescription = description
                    setTextColor(if (enabled) 0xFF22D3EE.toInt() else 0xFF6F7C96.toInt()); isEnabled = enabled
                    background = ui.press(0xFF162033.toInt(), 10); setOnClickListener { onTap(); paintSteps(box, steps) }
                }, LinearLayout.LayoutParams(ui.dp(42), ui.dp(40)))
            }
            // Disabled on the first step, since there is nothing above it.
            rowBtn("↑", trf("Subir passo {}", n), i > 0) {
                // The list is refilled in place because the dialog's buttons and Salvar all hold
                // this same list object.
                val moved = DeckStore.moved(steps, i, i - 1)
                steps.clear(); steps.addAll(moved)
            }
            rowBtn("✕", trf("Remover passo {}", n), true) { steps.removeAt(i) }
            box.addView(row, i, ui.lp(top = 4))
        }
        // The hint goes in at index 0, and the next paint removes it with the other leading
        // children.
        if (steps.isEmpty()) box.addView(TextView(act).apply {
            text = tr("Adicione ações e pausas; elas rodam em ordem."); setTextColor(0xFF8A96AE.toInt())
        }, 0)
    }

    /**
     * Adds a weighted button, so the buttons in a row share the width equally.
     */
    private fun addBtn(row: LinearLayout, txt: String, click: () -> Unit) {
        row.addView(android.widget.Button(act).apply { isAllCaps = false; text = txt; setOnClickListener { click() } },
            LinearLayout.LayoutParams(0, -2, 1f))
    }

    // Botão "Ícone": mostra o efeito atual (ícone automático, ícone escolhido, emoji ou
    // "automático") e o próprio ícone desenhado ao lado do texto.
    private fun paintIcon(emoji: String, color: Int, type: Int, arg: EditText, iconBtn: android.widget.Button) {
        // A temporary button built from the current picks, used only to ask DeckStore.iconFor what
        // would be drawn.
        val c = DeckButton(label = "", emoji = emoji, color = color, type = type, arg = arg.text.toString())
        val key = DeckStore.iconFor(c)
        val e = emoji.trim()
        iconBtn.text = when {
            // "Automático" when no emoji is set, or when an icon resolves but the emoji is not an
            // "ic:" choice. Example: emoji "🎮" on a type with its own icon still reads automatic.
            e.isEmpty() || (key != null && !e.startsWith("ic:")) -> tr("Ícone: automático")
            key != null -> tr("Ícone: escolhido")
            else -> trf("Ícone: emoji {}", e)
        }
        // The resolved icon is drawn at the start of the button; with no icon the drawable is
        // cleared.
        iconBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(
            if (key != null) Icons.drawable(key, DeckStore.tint(color), ui.dp(22)) else null, null, null, null)
        iconBtn.compoundDrawablePadding = ui.dp(10)
    }

    private fun paintType(btn: android.widget.Button, arg: EditText, stepsBox: LinearLayout, type: Int, emoji: String, color: Int, iconBtn: android.widget.Button) {
        // The type must be in DeckStore.TYPES; otherwise first throws NoSuchElementException.
        val entry = DeckStore.TYPES.first { it.first == type }
        btn.text = trf("Ação: {}", entry.second)
        // An empty hint means the type takes no argument, so the field is hidden.
        arg.hint = entry.third; arg.visibility = if (entry.third.isEmpty()) View.GONE else View.VISIBLE
        // The steps editor is visible only for sequences; steps already added are kept while it is
        // hidden.
        stepsBox.visibility = if (type == DeckStore.L_SEQ) View.VISIBLE else View.GONE
        paintIcon(emoji, color, type, arg, iconBtn)
    }

    /**
     * Long-pressing a tab opens this; delete is ignored while only one page remains, and after a
     * delete page resets to 0.
     */
    private fun pageDialog(i: Int) {
        val name = field(tr("Nome da página"), pages[i].name)
        AlertDialog.Builder(act).setTitle(tr("Página")).setView(name)
            .setPositiveButton(tr("Salvar")) { _, _ -> pages[i] = pages[i].copy(name = name.text.toString().ifBlank { tr("Página") }); save(); render() }
            .setNeutralButton(tr("Excluir")) { _, _ ->
                if (pages.size > 1) { pages.removeAt(i); page = 0; save(); render() }
            }
            .setNegativeButton(tr("Cancelar"), null).show()
    }

    /**
     * The password is stored under "obs_password". Restore removes the "deck" preference and
     * reloads through DeckStore.load.
     */
    private fun obsDialog() {
        val p = Profiles.prefs(act)
        val pass = field(tr("Senha do OBS WebSocket (Ferramentas → Configurações do WebSocket)"), p.getString("obs_password", "") ?: "")
        // Password variation masks the typed characters.
        pass.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        AlertDialog.Builder(act).setTitle(tr("OBS Studio")).setView(pass)
            .setPositiveButton(tr("Salvar")) { _, _ -> p.edit().putString("obs_password", pass.text.toString()).apply() }
            .setNeutralButton(tr("Restaurar Deck padrão")) { _, _ ->
                Profiles.prefs(act).edit().remove("deck").apply(); pages = DeckStore.load(act); page = 0; render()
            }
            .setNegativeButton(tr("Fechar"), null).show()
    }

    // Seletor de ícone: uma grade tocável + o campo de emoji abaixo.
    private fun iconPicker(color: Int, done: (String) -> Unit) {
        val box = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(ui.dp(16), ui.dp(8), ui.dp(16), 0) }
        // Assigned only after show(), but the grid buttons can only be tapped once the dialog is
        // open, so it is set by then.
        var dlg: AlertDialog? = null   // referência para fechar ao escolher um ícone da grade
        android.widget.Button(act).apply {
            isAllCaps = false; text = tr("Automático (pela ação)")
            setOnClickListener { done(""); dlg?.dismiss() }
        }.also { box.addView(it) }
        // Six icons per row, skipping "dot". Every sixth icon starts a new row, and each icon goes
        // into the last child of box.
        Icons.names.filter { it != "dot" }.forEachIndexed { i, key ->
            if (i % 6 == 0) { box.addView(LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }, ui.lp(top = 6)) }
            val row = box.getChildAt(box.childCount - 1) as LinearLayout
            row.addView(ImageView(act).apply {
                setImageDrawable(Icons.drawable(key, DeckStore.tint(color)))
                contentDescription = key; setPadding(ui.dp(10), ui.dp(10), ui.dp(10), ui.dp(10)); background = ui.press(0xFF162033.toInt(), 12)
                isClickable = true; setOnClickListener { done("ic:$key"); dlg?.dismiss() }
            }, LinearLayout.LayoutParams(0, ui.dp(46), 1f).apply { if (i % 6 > 0) leftMargin = ui.dp(6) })
        }
        val free = field(tr("ou digite um emoji"), "")
        box.addView(free, ui.lp(top = 10))
        val scroll = ScrollView(act).apply { addView(box) }
        dlg = AlertDialog.Builder(act).setTitle(tr("Ícone")).setView(scroll)
            .setPositiveButton(tr("Usar emoji")) { _, _ -> free.text.toString().trim().let { if (it.isNotEmpty()) done(it) } }
            .setNegativeButton(tr("Cancelar"), null).show()
    }
}
