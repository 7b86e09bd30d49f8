package com.example.audiobtbridge

import android.content.Context

/**
 * O lado do PC no canal selado (SecureLink) para os testes: pareia um PC conhecido, faz o
 * substituto nativo anunciar o offer e a sessão viva, abre o que o app selou e sela o que o
 * "PC" manda.
 */
object TestPc {
    val pcId = ByteArray(16) { (0x10 + it).toByte() }
    val key = ByteArray(32) { (0x40 + it).toByte() }
    val nonce = ByteArray(16) { (0x70 + it).toByte() }
    private var pc = sealer()

    private fun sealer() = LiameCrypto.Sealer(LiameCrypto.sessionKey(key, nonce), LiameCrypto.DIR_PC_TO_PHONE)

    /** Pareia, anuncia o offer e deixa a sessão viva; o próximo SecureLink.tick a abre. */
    fun session(ctx: Context) {
        NativePeer.reset()
        Pairing.add(ctx, LiameCrypto.PairResult(key, pcId), "PC de teste")
        NativePeer.offer(pcId, nonce)
        NativeBridge.setStat(NativeBridge.ST_STATE, 2f)
        NativeBridge.setStat(NativeBridge.ST_AUTH, 0f)
        pc = sealer()
        SecureLink.tick(ctx)
    }

    /** Frames que o app mandou ao PC desde a última chamada, abertos: (tag, corpo). */
    fun sent(): List<Pair<Int, ByteArray>> = generateSequence { NativePeer.takeSent() }
        .mapNotNull { pc.open(it) }.toList()

    /** O PC manda [tag] com [body]; chega ao app no próximo SecureLink.tick. */
    fun push(tag: Int, body: ByteArray) = NativePeer.pushSealed(pc.seal(tag, body))
}
