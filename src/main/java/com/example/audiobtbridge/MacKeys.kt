package com.example.audiobtbridge

/** Rótulo de uma tecla de atalho no Deck ("ctrl" → "Ctrl"). */
object MacKeys {
    /** Tira os espaços das pontas e põe a primeira letra em maiúscula; em branco volta vazio. */
    fun label(key: String): String {
        val k = key.trim()
        return if (k.isEmpty()) k else Character.toUpperCase(k[0]) + k.substring(1)
    }
}
