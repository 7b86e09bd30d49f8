package com.example.audiobtbridge

// Atalhos para o idioma efetivo residente em I18n.
fun tr(pt: String): String = I18n.tr(pt)
/**
 * The template is translated before filling, so args are inserted untranslated.
 */
fun trf(pt: String, vararg args: Any?): String = I18n.fill(I18n.tr(pt), args)

// Texto vindo do PC: sem args passa literal; com args preenche os {} sem traduzir.
fun pcText(pt: String, vararg args: Any?): String =
    if (args.isEmpty()) pt else I18n.fill(pt, args)
/**
 * This goes through exact catalogue entries, then templates, then returns the literal.
 */
fun fromPc(pt: String): String = I18n.fromPc(pt)

/** Marcador: chave de i18n que passa inerte; quem renderiza chama tr(). */
fun n_(pt: String): String = pt
