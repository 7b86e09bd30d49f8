package com.example.audiobtbridge

/** Um botão do Deck: [type] diz a ação (100+ no celular, abaixo disso no PC) e [arg] o alvo. */
data class DeckButton(val label: String, val emoji: String, val color: Int, val type: Int, val arg: String)

/** Uma página do Deck. */
data class DeckPage(val name: String, val buttons: List<DeckButton>)
