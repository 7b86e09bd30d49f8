package com.example.audiobtbridge

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * Holds Ref boxes rather than their values, so a click sees the type, emoji and color current at
 * that moment.
 */
class DeckViewEditClickListener(val deckView: DeckView, val type: Ref.IntRef, val typeBtn: Button, val arg: EditText, val seq: LinearLayout, val emoji: Ref.ObjectRef<String>, val color: Ref.IntRef, val iconBtn: Button) : View.OnClickListener {

    override fun onClick(view: View) {
        DeckView.handleClick6(deckView, type, typeBtn, arg, seq, emoji, color, iconBtn, view)
    }
}
