package com.example.audiobtbridge

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Switch
import kotlin.jvm.internal.Ref

/**
 * Passes the form's widgets and boxes, plus the pressed dialog button index, unchanged to
 * handleDialogChoice9 at click time.
 */
class DeckViewEditDialogListener(val label: EditText, val emoji: Ref.ObjectRef<String>, val color: Ref.IntRef, val type: Ref.IntRef, val steps: MutableList<DeckSeq.Step>, val arg: EditText, val bytes: ByteArray, val button: DeckButton, val deckView: DeckView, val toggle: Switch, val index: Int) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        DeckView.handleDialogChoice9(label, emoji, color, type, steps, arg, bytes, button, deckView, toggle, index, dialogInterface, i)
    }
}
