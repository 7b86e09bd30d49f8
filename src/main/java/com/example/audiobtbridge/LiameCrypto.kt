/*
 * Provides end-to-end encryption between a phone and a PC in two stages: pairing over TCP with
 * X25519 key agreement, then a sealed AES-GCM frame channel. pair() sends its request and reads
 * the PC's key and id. It derives a pairing key and a six-digit code with hkdf, and both ends then
 * prove the key with HMAC confirmations. A Sealer takes a session key, numbers outgoing frames
 * with a rising counter, and drops repeated or stale incoming frames. Its methods are
 * synchronized, so one instance can serve a connection across threads.
 */
package com.example.audiobtbridge

import java.io.DataInputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

/**
 * Criptografia ponta-a-ponta do Liame.
 *
 * Primitivas: X25519 (ECDH), HKDF-SHA256, HMAC-SHA256, AES-GCM.
 */
object LiameCrypto {

    // tipo do frame selado (byte 3 do cabeçalho)
    const val T_SEALED = 0x1A

    // direções (byte 0 do nonce de 12 bytes)
    const val DIR_PHONE_TO_PC = 1
    const val DIR_PC_TO_PHONE = 2

    /**
     * Written first on the pairing socket, before the phone's public key, device id and name.
     */
    private val PAIR_MAGIC = "LIAMEPAIR1\n".toByteArray(Charsets.UTF_8)
    private val rng = SecureRandom()

    fun random(n: Int): ByteArray = ByteArray(n).also { rng.nextBytes(it) }

    // ─────────────────────────── utilitários ───────────────────────────

    fun hmac(key: ByteArray, vararg parts: ByteArray): ByteArray {
        val m = Mac.getInstance("HmacSHA256")
        m.init(SecretKeySpec(key, "HmacSHA256"))
        for (p in parts) m.update(p)
        return m.doFinal()
    }

    /** HKDF-SHA256 de um salt fixo ("liame-v1"), um bloco só (L <= 32). */
    fun hkdf(ikm: ByteArray, vararg info: ByteArray): ByteArray {
        val prk = hmac("liame-v1".toByteArray(Charsets.UTF_8), ikm)
        // Single expand block with counter byte 0x01, so the output is always the full 32-byte
        // HMAC and callers cannot request another length.
        return hmac(prk, *info, byteArrayOf(0x01))
    }

    // ─────────────────────────── pareamento ───────────────────────────

    /** Deriva (chave de pareamento, código de 6 dígitos) a partir do DH. */
    fun pairKeys(shared: ByteArray, pcPub: ByteArray, phonePub: ByteArray): Pair<ByteArray, Int> {
        val key = hkdf(shared, "pair".toByteArray(), pcPub, phonePub)
        val sas = hkdf(shared, "sas".toByteArray(), pcPub, phonePub)
        // Reads the first four bytes as a big-endian unsigned value in a Long, so it stays
        // non-negative. For example, bytes 00 0F 42 41 give 1000001, and mod 1_000_000 makes the
        // code 1.
        val n = ((sas[0].toLong() and 0xff) shl 24) or ((sas[1].toLong() and 0xff) shl 16) or
            ((sas[2].toLong() and 0xff) shl 8) or (sas[3].toLong() and 0xff)
        return key to (n % 1_000_000).toInt()
    }

    fun sessionKey(key: ByteArray, nonce: ByteArray): ByteArray =
        hmac(key, "sess".toByteArray(), nonce)

    class PairResult(val key: ByteArray, val pcId: ByteArray)

    /**
     * Pareia com o PC. `showCode` recebe o SAS de 6
     * dígitos e devolve se o celular o confirmou (a decisão do usuário).
     * Bloqueante — chamar fora da thread principal.
     */
    fun pair(
        host: String, port: Int, deviceId: ByteArray, name: String,
        showCode: (Int) -> Boolean,
    ): PairResult {
        val priv = random(32)
        val phonePub = X25519.publicKey(priv)
        Socket().use { s ->
            s.connect(InetSocketAddress(host, port), 5000)
            // Each blocking read, including the wait for the PC's answer after the code is shown,
            // fails after 75 seconds.
            s.soTimeout = 75000
            val out = s.getOutputStream()
            val inp = DataInputStream(s.getInputStream())
            var nameBytes = name.toByteArray(Charsets.UTF_8)
            // The cut keeps the length within the single byte written next, but it may split a
            // multi-byte UTF-8 character.
            if (nameBytes.size > 64) nameBytes = nameBytes.copyOf(64)

            out.write(PAIR_MAGIC)
            out.write(phonePub)
            out.write(deviceId)
            // write(Int) emits only the low byte, which serves as the name's length prefix.
            out.write(nameBytes.size)
            out.write(nameBytes)
            out.flush()

            val pcPub = ByteArray(32).also { inp.readFully(it) }
            val pcId = ByteArray(16).also { inp.readFully(it) }
            val shared = X25519.scalarMult(priv, pcPub)
            // An all-zero X25519 result is refused, and pairing ends with an exception.
            if (shared.all { it == 0.toByte() }) error("chave do PC inválida")
            // The private scalar is wiped as soon as the shared secret exists.
            priv.fill(0)
            val (key, sas) = pairKeys(shared, pcPub, phonePub)
            val ok = showCode(sas)
            // Sends 17 bytes: the user's decision, then 16 bytes of HMAC proving the phone derived
            // the key. These are sent even when the user declines.
            out.write(byteArrayOf(if (ok) 1 else 0) +
                hmac(key, "confirm-phone".toByteArray()).copyOf(16))
            out.flush()

            val resp = ByteArray(17).also { inp.readFully(it) }
            // The PC answers in the same 17-byte shape. The error text depends on whether this
            // side accepted.
            if (resp[0].toInt() != 1) error(if (ok) "recusado no PC" else "cancelado")
            // o PC também prova que derivou a mesma chave (mútuo)
            val expected = hmac(key, "confirm-pc".toByteArray()).copyOf(16)
            // Constant-time comparison of the PC's proof.
            if (!MessageDigest.isEqual(resp.copyOfRange(1, 17), expected))
                error("PC não comprovou a chave")
            return PairResult(key, pcId)
        }
    }

    // ─────────────────── canal selado (AES-GCM + anti-replay) ───────────────────

    /**
     * Cifra e decifra frames. Um instância por conexão/sessão:
     * `sendDir` identifica a ponta que ENVIA (a outra é o recvDir).
     */
    class Sealer(sessionKey: ByteArray, private val sendDir: Int) {
        private val key = SecretKeySpec(sessionKey, "AES")
        /**
         * Incremented before use, so the first frame carries 1, which matches open() rejecting
         * zero.
         */
        private var sendCtr = 0L
        private var recvTop = 0L
        /**
         * Bit i marks counter recvTop - i as already accepted.
         */
        private var recvMask = 0L // janela de 64 números

        /**
         * Layout is direction in byte 0, zeros in bytes 1-3, and the little-endian counter in
         * bytes 4-11. The direction byte keeps the two ends' nonces apart under one key.
         */
        private fun iv(dir: Int, ctr: Long): ByteArray {
            val b = ByteArray(12)
            b[0] = dir.toByte()
            for (i in 0 until 8) b[4 + i] = ((ctr ushr (8 * i)) and 0xff).toByte()
            return b
        }

        /**
         * The 12-byte header carries the same counter and is authenticated as AAD, so any change
         * to it fails the tag.
         */
        private fun header(ctr: Long): ByteArray {
            val b = ByteArray(12)
            b[0] = 'A'.code.toByte(); b[1] = 'S'.code.toByte()
            b[2] = 9; b[3] = T_SEALED.toByte()
            for (i in 0 until 8) b[4 + i] = ((ctr ushr (8 * i)) and 0xff).toByte()
            return b
        }

        @Synchronized
        fun seal(innerType: Int, payload: ByteArray): ByteArray {
            sendCtr += 1
            val h = header(sendCtr)
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv(sendDir, sendCtr)))
            c.updateAAD(h)
            // Result is the header, then the encrypted type byte and payload, then the 16-byte
            // tag.
            return h + c.doFinal(byteArrayOf(innerType.toByte()) + payload)
        }

        /** Devolve (inner_type, payload) ou null se inválido/repetido. */
        @Synchronized
        fun open(p: ByteArray): Pair<Int, ByteArray>? {
            // 29 is the minimum size: a 12-byte header, one type byte and a 16-byte tag.
            if (p.size < 29 || p[3].toInt() != T_SEALED) return null
            var ctr = 0L
            for (i in 0 until 8)
                ctr = ctr or ((p[4 + i].toLong() and 0xff) shl (8 * i))
            if (ctr <= 0) return null
            if (ctr <= recvTop) {
                val back = recvTop - ctr
                // With recvTop 100, counter 90 gives back 10 and is refused if bit 10 is set.
                // Counter 30 gives back 70 and is always refused.
                if (back >= 64 || (recvMask ushr back.toInt()) and 1L != 0L) return null
            }
            // Incoming frames were sealed by the other end, so their nonces use the opposite
            // direction.
            val recvDir = if (sendDir == DIR_PC_TO_PHONE) DIR_PHONE_TO_PC else DIR_PC_TO_PHONE
            val plain = try {
                val c = Cipher.getInstance("AES/GCM/NoPadding")
                c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv(recvDir, ctr)))
                c.updateAAD(p, 0, 12)
                c.doFinal(p, 12, p.size - 12)
            } catch (e: Exception) {
                return null
            }
            // The window moves only after the tag verifies. For example, with top 100 and mask 1,
            // counter 103 shifts the mask to 0b1000, sets bit 0, and makes top 103.
            if (ctr > recvTop) {
                val shift = ctr - recvTop
                recvMask = if (shift >= 64) 0 else recvMask shl shift.toInt()
                recvMask = recvMask or 1L
                recvTop = ctr
            } else {
                val back = recvTop - ctr
                recvMask = recvMask or (1L shl back.toInt())
            }
            if (plain.isEmpty()) return null
            // The type byte is returned unsigned, in the range 0 to 255.
            return (plain[0].toInt() and 0xff) to plain.copyOfRange(1, plain.size)
        }
    }
}
