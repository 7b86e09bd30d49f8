package com.example.audiobtbridge

import android.app.AlertDialog
import android.widget.LinearLayout

internal class DeckViewAddRunStep(val steps: MutableList<DeckSeq.Step>, val deckView: DeckView, val seq: LinearLayout) : () -> Unit {

    override fun invoke() {
        // The 20-step cap is checked when the add is requested, before the picker opens.
        if (steps.size >= 20) {
            deckView.toast(trf("At\u00e9 {} passos", 20))
            return
        }
        // Every button choice except those of type 113
        val choices = NotifBar.choices(deckView.act).filter { it.type != 113 }
        AlertDialog.Builder(deckView.act)
            .setTitle(tr("A\u00e7\u00e3o"))
            .setItems(choices.map { it.label }.toTypedArray()) { _, i ->
                steps.add(DeckSeq.Step.Run(choices[i]))
                // Repaints after every add so the list shows the new step at once.
                DeckView.paintSteps(seq, steps, deckView)
            }
            .show()
    }
}
