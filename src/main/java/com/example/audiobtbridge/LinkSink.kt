package com.example.audiobtbridge

import java.io.IOException

/** Destino de um arquivo recebido do PC. */
interface LinkSink {
    /** Grava mais um trecho do arquivo. */
    @Throws(IOException::class)
    fun write(b: ByteArray, off: Int, len: Int)

    /** Fecha o destino e devolve a referência do arquivo final. */
    @Throws(IOException::class)
    fun commit(): Any?

    fun abort()
}
