package com.example.audiobtbridge

import java.io.FileNotFoundException

/** O que chega do PC para o celular. */
interface LinkHost {
    /** Decide para onde vai um arquivo oferecido pelo PC. */
    @Throws(FileNotFoundException::class)
    fun openSink(offer: LinkProto.Offer): LinkSink

    /**
     * Um arquivo do PC chegou por completo. O [ref] é o que
     * [LinkSink.commit] devolveu.
     */
    fun onReceived(offer: LinkProto.Offer, ref: Any?) {}

    /** Link ativo ou perdido. */
    fun onConnected(on: Boolean) {}

    /** PC se apresentou com suas capacidades e sua pasta. */
    fun onHello(caps: Int, pcFolder: String) {}

    /** PC pediu para abrir um link no celular. */
    fun onOpen(url: String) {}

    /** Comando de controle vindo do PC. */
    fun onCtrl(p: ByteArray) {}

    /** PC acionou a ação [index] de [key]. */
    fun onAction(key: String, index: Int) {}

    /** Texto vindo do PC. */
    fun onText(kind: Int, ok: Boolean, text: String) {}

    /** Aviso vindo do PC. */
    fun onPcNote(flags: Int, title: String, text: String) {}

    /** PC descartou o aviso [key]. */
    fun onDismiss(key: String) {}

    /** Resposta do PC para [key]. */
    fun onReply(key: String, text: String) {}

    /** PC ligou ou desligou o espelhamento. */
    fun onMirror(on: Boolean) {}

    /** PC pediu novo keyframe. */
    fun onMirrorKeyframe() {}

    /** PC mudou o modo. */
    fun onMode(mode: Int) {}

    /** PC pede o conteúdo de um arquivo. */
    fun onFsGet(kind: Int, path: String) {}

    /** PC pede a listagem de uma pasta. */
    fun onFsList(req: Int, path: String) {}

    /** Mensagem de diagnóstico. */
    fun log(msg: String) {}
}
