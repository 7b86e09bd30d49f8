package com.example.audiobtbridge

/** Sem nome conhecido, mostra o próprio código. */
internal object LangCardName : (String) -> CharSequence {
    override fun invoke(code: String) = I18n.NAMES[code] ?: code
}
