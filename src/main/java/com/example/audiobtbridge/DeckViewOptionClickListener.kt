package com.example.audiobtbridge

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * Each option has its own listener with a fixed value, while the shared Ref boxes are read only
 * when clicked.
 */
class DeckViewOptionClickListener(val type: Ref.IntRef, val value: Int, val row: LinearLayout, val item: View, val emoji: Ref.ObjectRef<String>, val color: Ref.IntRef, val arg: EditText, val iconBtn: Button, val deckView: DeckView) : View.OnClickListener {

    override fun onClick(view: View) {
        DeckView.handleClick8(type, value, row, item, emoji, color, arg, iconBtn, deckView, view)
    }
}
