package com.example.audiobtbridge

import android.app.AlertDialog
import android.widget.LinearLayout

internal class DeckViewAddWaitStep(val steps: MutableList<DeckSeq.Step>, val deckView: DeckView, val seq: LinearLayout) : () -> Unit {

    override fun invoke() {
        // Same 20-step cap as run steps, checked before the picker opens.
        if (steps.size >= 20) {
            deckView.toast(trf("At\u00e9 {} passos", 20))
            return
        }
        val labels = DeckSeq.WAITS.map { DeckSeq.waitLabel(it) }
        AlertDialog.Builder(deckView.act)
            .setTitle(tr("Pausa"))
            .setItems(labels.toTypedArray()) { _, i ->
                steps.add(DeckSeq.Step.Wait(DeckSeq.WAITS[i]))
                DeckView.paintSteps(seq, steps, deckView)
            }
            .show()
    }
}
