package com.example.audiobtbridge

import java.io.InputStream

/**
 * Um arquivo do celular a enviar ao PC. [open] abre o conteúdo a enviar.
 */
class LinkSource(
    val name: String,
    val size: Long,
    val kind: Int,
    val mtimeMs: Long,
    val mime: String,
    val open: () -> InputStream,
    /** Marca livre de quem criou o envio; null por padrão. */
    val tag: Any? = null,
    /**
     * Chamado no fim do envio com o resultado (ok) e, quando houver,
     * o motivo (why).
     */
    val onFinished: ((ok: Boolean, why: String?) -> Unit)? = null
)
