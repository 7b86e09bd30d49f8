/*
 * Builds in code the "Files and screen" card: a header with an icon, a title and a two-line
 * status, a hidden progress bar, and five action tiles in two rows. Each tile opens a LinkActivity
 * mode or shows a screenshot message; any exception a tile throws goes to CrashLog instead of
 * crashing. refresh reads state from Link, AudioService, SecureLink, MirrorService,
 * PhoneAudioService, Power, Modes and PhotoBackup, and picks one status line and color by
 * priority. It can be called often, because it throttles the backup lookup and only touches views
 * whose values changed.
 */
package com.example.audiobtbridge

import android.app.Activity
import android.content.res.ColorStateList
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

/**
 * Cartão "Arquivos e tela": mostra o estado do vínculo com o PC e os atalhos
 * para os recursos. [refresh] reflete o que está publicado no [Link].
 */
class LinkCard(private val act: Activity, onLong: () -> Unit) : LinearLayout(act) {
    private val kit = Ui(act)
    /**
     * Holds every tile so refresh can dim them together.
     */
    private val actions = ArrayList<View>()
    private val status: TextView
    private val bar: ProgressBar
    private val mirrorLabel: TextView
    private val audioLabel: TextView
    private var backupText = ""
    /**
     * elapsedRealtime of the last backup lookup; starting at 0 makes the first refresh query it at
     * once.
     */
    private var backupAt = 0L

    init {
        orientation = VERTICAL
        setPadding(kit.dp(14), kit.dp(14), kit.dp(14), kit.dp(14))
        background = kit.round(0xFF162033.toInt(), 22)
        val head = kit.row()
        head.addView(kit.chip("folder", 0xFFF5C26B.toInt(), 40, 20))
        val texts = LinearLayout(act)
        texts.orientation = VERTICAL
        texts.setPadding(kit.dp(12), 0, 0, 0)
        texts.addView(kit.text(tr("Arquivos e tela"), 15f, 0xFFE8EEF8.toInt(), true))
        status = kit.text("", 12f, 0xFF8A96AE.toInt())
        // Two lines at most, so long client status lines don't grow the card.
        status.maxLines = 2
        texts.addView(status)
        head.addView(texts, kit.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        head.isClickable = true
        // Returning true consumes the long press, so it does not turn into a click.
        head.setOnLongClickListener { onLong(); true }
        addView(head)
        bar = ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal).apply {
            // A scale of 1000 gives per-mille resolution for the fraction that refresh writes.
            max = 1000
            visibility = GONE
            progressTintList = ColorStateList.valueOf(0xFF22D3EE.toInt())
            progressBackgroundTintList = ColorStateList.valueOf(0xFF33415C.toInt())
        }
        // -1 is MATCH_PARENT width; the bar is 6 dp tall.
        addView(bar, kit.lp(-1, kit.dp(6), top = 10))

        // Cinco ações em duas fileiras: três na primeira, duas na segunda.
        val row1 = kit.row()
        val row2 = kit.row()
        // Builds one tile, adds it to the row and to actions, and returns its label so the mirror
        // and audio labels can be rewritten later.
        fun action(row: LinearLayout, iconKey: String, color: Int, label: String, then: () -> Unit): TextView {
            val tile = LinearLayout(act)
            tile.orientation = VERTICAL
            tile.gravity = Gravity.CENTER
            tile.isClickable = true
            tile.contentDescription = label
            tile.background = kit.press(0xFF0F1728.toInt(), 16)
            tile.setPadding(kit.dp(6), kit.dp(10), kit.dp(6), kit.dp(10))
            tile.setOnClickListener {
                // An exception from a tile's action is logged under "arquivos" and the tap just
                // does nothing.
                try { then() } catch (e: Exception) {
                    CrashLog.record(act, "arquivos", e)
                }
            }
            val icon = ImageView(act)
            icon.setImageDrawable(Icons.drawable(iconKey, color))
            tile.addView(icon, LinearLayout.LayoutParams(kit.dp(22), kit.dp(22)))
            val text = kit.text(label, 12.5f, 0xFFE8EEF8.toInt(), true)
            text.gravity = Gravity.CENTER
            text.maxLines = 1
            text.ellipsize = TextUtils.TruncateAt.END
            tile.addView(text, kit.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, top = 6))
            // Tiles share the row width equally and are 70 dp tall; every tile except the first in
            // its row gets an 8 dp left gap.
            row.addView(tile, kit.lp(0, kit.dp(70), 1f, left = if (row.childCount == 0) 0 else 8))
            actions.add(tile)
            return text
        }
        action(row1, "upload", 0xFF22D3EE.toInt(), tr("Enviar")) { LinkActivity.open(act, LinkActivity.MODE_PICK) }
        action(row1, "screenshot", 0xFF7AA7FF.toInt(), tr("Print do PC")) {
            // LinkActivity.screenshot() returns the message to show, and the card shows it as a
            // toast.
            Toast.makeText(act, LinkActivity.screenshot(), Toast.LENGTH_SHORT).show()
        }
        action(row1, "scan", 0xFF6FD49B.toInt(), tr("Foto → texto")) { LinkActivity.open(act, LinkActivity.MODE_OCR) }
        // Kept so refresh can switch it to "stop mirroring".
        mirrorLabel = action(row2, "cast", 0xFFC08CFF.toInt(), tr("Espelhar tela")) { LinkActivity.open(act, LinkActivity.MODE_MIRROR) }
        audioLabel = action(row2, "speaker", 0xFFF5C26B.toInt(), tr("Som do celular")) { LinkActivity.open(act, LinkActivity.MODE_AUDIO) }
        addView(row1, kit.lp(top = 12))
        addView(row2, kit.lp(top = 8))
    }

    fun refresh() {
        // Consulta o resumo do backup de fotos no máximo a cada 3s.
        val now = SystemClock.elapsedRealtime()
        // Throttle example: a lookup at 10.0 s is reused at 12.0 s, and a new lookup happens at
        // 13.5 s.
        if (now - backupAt > 3_000L) {
            backupAt = now
            // Só até o primeiro " · ": esta linha é curta.
            backupText = if (PhotoBackup.on(act)) PhotoBackup.summary(act).substringBefore(" · ") else ""
        }
        // One status snapshot gives connected, busy, line and progress for the whole refresh.
        val st = Link.client.status()
        val ready = Link.ready
        val running = AudioService.running
        // The first matching case wins: no service, not paired, not connected, a transfer in
        // progress, mirroring, phone audio, power saving, a non-normal mode, other client text,
        // the backup summary, then the default.
        val (text, color) = when {
            !running -> tr("Conecte ao PC para enviar arquivos, prints e a tela") to 0xFF8A96AE.toInt()
            !SecureLink.secure -> tr("Pareie com o PC para liberar") to 0xFFFF8A80.toInt()
            !st.connected -> tr("Conectando ao PC…") to 0xFFF5C26B.toInt()
            st.busy -> st.line to 0xFF22D3EE.toInt()
            MirrorService.active -> tr("Tela do celular aparecendo no PC") to 0xFF22D3EE.toInt()
            PhoneAudioService.active -> PhoneAudioService.status.ifEmpty {
                tr("Som do celular indo para o PC")
            } to 0xFF22D3EE.toInt()
            // Power.reason is translated before being put into the message.
            Power.saving -> trf("Economia ativa ({}): backup em pausa",
                tr(Power.reason)) to 0xFFF5C26B.toInt()
            Modes.current != LinkProto.MODE_NORMAL ->
                trf("PC em modo {}", Modes.label()) to 0xFF22D3EE.toInt()
            // The client line is skipped when it is empty or just says "connected", so the more
            // useful "ready" text shows instead.
            st.line.isNotEmpty() && st.line != tr("Conectado ao PC") -> st.line to 0xFFC9D3E5.toInt()
            backupText.isNotEmpty() -> trf("Pronto · backup de fotos: {}", backupText) to 0xFF8A96AE.toInt()
            else -> tr("Pronto · do PC chega em Downloads/Liame") to 0xFF8A96AE.toInt()
        }
        // Só toca o campo quando o texto muda: setText() redesenha e invalida
        // o layout.
        if (status.text != text) status.text = text
        status.setTextColor(color)
        bar.visibility = if (st.busy) VISIBLE else GONE
        // The progress fraction is scaled to the 1000 max, so 0.25 becomes 250.
        if (st.busy) bar.progress = (st.progress * 1000).toInt()
        val lbl = tr(if (MirrorService.active) "Parar espelhamento" else "Espelhar tela")
        val au = tr(if (PhoneAudioService.active) "Parar som no PC" else "Som do celular")
        // Labels are rewritten only when they change, the same as the status field.
        if (mirrorLabel.text != lbl) mirrorLabel.text = lbl
        if (audioLabel.text != au) audioLabel.text = au
        // Sem vínculo pronto os botões continuam, só esmaecem.
        val tileAlpha = if (ready) 1f else 0.55f
        // Only the alpha changes, so tiles stay clickable when the link is not ready.
        for (v in actions) if (v.alpha != tileAlpha) v.alpha = tileAlpha
    }
}
