package com.example.audiobtbridge

import android.widget.Button
import android.widget.EditText
import kotlin.jvm.internal.Ref

internal class DeckViewIconPicked(val emoji: Ref.ObjectRef<String>, val color: Ref.IntRef, val type: Ref.IntRef, val arg: EditText, val iconBtn: Button, val deckView: DeckView) : (String) -> Unit {

    override fun invoke(picked: String) {
        // Stored before repainting so paintIcon reads the new pick.
        emoji.element = picked
        DeckView.paintIcon(emoji, color, type, arg, iconBtn, deckView)
    }
}
