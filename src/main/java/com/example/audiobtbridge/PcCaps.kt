package com.example.audiobtbridge

/**
 * Recursos que o Liame Server do PC anunciou no HELLO do Link (Link.caps()), além dos bits
 * do LinkProto: um servidor antigo não os anuncia e a tela pede para atualizá-lo.
 */
object PcCaps {
    const val CAP_PHONE_AUDIO = 4096   // PC toca o som do celular (paStart/paPush)
    const val CAP_LASER = 8192         // PC desenha o laser da apresentação (SecureLink.IN_LASER)

    fun laser(): Boolean = Link.caps() and CAP_LASER != 0
    fun phoneAudio(): Boolean = Link.caps() and CAP_PHONE_AUDIO != 0
}
