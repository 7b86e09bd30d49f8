/*
 * Computes X25519 scalar multiplication. scalarMult clamps a copy of the secret and unpacks the
 * point into sixteen 16-bit limbs. It then runs a ladder over scalar bits 254 down to 0, divides x
 * by z and packs 32 little-endian bytes. publicKey multiplies by the base point. The limb helpers
 * write into their first argument, so outputs may alias inputs.
 */
package com.example.audiobtbridge

/**
 * X25519 (RFC 7748) scalar multiplication in plain Kotlin.
 */
object X25519 {
    /**
     * Base point u = 9, stored little-endian.
     */
    private val BASE = ByteArray(32).also { it[0] = 9 }
    fun scalarMult(n: ByteArray, p: ByteArray): ByteArray {
        require(n.size == 32 && p.size == 32)
        // clamp secret per RFC (clear 3 low bits, clear top bit, set bit 254)
        val k = n.copyOf()
        k[31] = ((k[31].toInt() and 127) or 64).toByte()
        k[0] = (k[0].toInt() and 248).toByte()

        val x1 = LongArray(16); unpack(x1, p)
        val a = LongArray(16); val b = x1.copyOf(16); val c = LongArray(16); val d = LongArray(16)
        val e = LongArray(16); val f = LongArray(16)
        a[0] = 1; d[0] = 1

        for (i in 254 downTo 0) {
            // Reads bit i of the clamped scalar from byte i/8. For example, i = 254 reads bit 6 of
            // k[31], which clamping always sets.
            val bit = (k[i ushr 3].toInt() and 0xFF ushr (i and 7)) and 1
            sel(a, b, bit); sel(c, d, bit) // conditional swap

            add(e, a, c); sub(a, a, c)
            add(c, b, d); sub(b, b, d)
            sq(d, e); sq(f, a)
            mul(a, c, a); mul(c, b, e)
            add(e, a, c); sub(a, a, c)
            sq(b, a); sub(c, d, f)
            mul(a, c, K121665); add(a, a, d); mul(c, c, a); mul(a, d, f); mul(d, b, x1); sq(b, e)

            sel(a, b, bit); sel(c, d, bit) // swap back
        }
        // The ladder leaves x in a and z in c, so the result is a·c⁻¹.
        inv(c, c); mul(a, a, c)
        return ByteArray(32).also { pack(it, a) }
    }
    fun publicKey(secret: ByteArray) = scalarMult(secret, BASE)

    // --- field arithmetic mod 2^255-19 (16 limbs of 16 bits) ---
    // 121665 as limbs: 56129 + 1 * 2^16
    private val K121665 = LongArray(16).also { it[0] = 56129; it[1] = 1 }
    /**
     * Biases each limb by 2^16 so negative limbs carry down. The carry out of limb 15 re-enters
     * limb 0 times 38, because 2^256 ≡ 38 mod p.
     */
    private fun car(o: LongArray) { for (i in 0 until 16) { o[i] += 65536L; val c = o[i] shr 16
        if (i < 15) o[i + 1] += c - 1 else o[0] += 38 * (c - 1); o[i] -= c shl 16 } }
    /**
     * b = 1 makes the mask all ones and swaps p and q. b = 0 makes it zero and leaves both
     * unchanged.
     */
    private fun sel(p: LongArray, q: LongArray, b: Int) { val c = (b - 1).toLong().inv() // all 1s or 0
        for (i in 0 until 16) { val t = c and (p[i] xor q[i]); p[i] = p[i] xor t; q[i] = q[i] xor t } }
    private fun pack(o: ByteArray, n: LongArray) { val t = n.copyOf(); val m = LongArray(16); car(t); car(t); car(t)
        // Subtracts p twice, keeping each difference only when it did not borrow.
        for (j in 0 until 2) { m[0] = t[0] - 0xFFEDL; for (i in 1 until 15) { m[i] = t[i] - 0xFFFF - (1L and (m[i-1] shr 16)); m[i-1] = m[i-1] and 0xFFFFL }
            m[15] = t[15] - 0x7FFF - (1L and (m[14] shr 16)); val b = (1L and (m[15] shr 16)).toInt(); m[14] = m[14] and 0xFFFFL; sel(t, m, 1 - b) }
        for (i in 0 until 16) { o[i*2] = (t[i] and 0xFFL).toByte(); o[i*2+1] = (t[i] shr 8).toByte() } }
    /**
     * Bit 255 of the input is ignored.
     */
    private fun unpack(o: LongArray, n: ByteArray) { for (i in 0 until 16) o[i] = (n[i*2].toLong() and 0xFFL) + ((n[i*2+1].toLong() and 0xFFL) shl 8); o[15] = o[15] and 0x7FFFL }
    private fun add(o: LongArray, a: LongArray, b: LongArray) { for (i in 0 until 16) o[i] = a[i] + b[i] }
    private fun sub(o: LongArray, a: LongArray, b: LongArray) { for (i in 0 until 16) o[i] = a[i] - b[i] }
    private fun mul(o: LongArray, a: LongArray, b: LongArray) {
        val t = LongArray(31)
        for (i in 0 until 16) for (j in 0 until 16) t[i+j] += a[i] * b[j]
        // Folds limbs 16 and up back down times 38.
        for (i in 0 until 15) t[i] += 38 * t[i+16]
        for (i in 0 until 16) o[i] = t[i]; car(o); car(o)
    }
    private fun sq(o: LongArray, a: LongArray) = mul(o, a, a)
    /**
     * Raises i to p−2 = 2^255−21. Skipping the multiply at bits 2 and 4 leaves those bits zero.
     */
    private fun inv(o: LongArray, i: LongArray) { val c = i.copyOf(); for (a in 253 downTo 0) { sq(c, c); if (a != 2 && a != 4) mul(c, c, i) }; for (k in 0 until 16) o[k] = c[k] }
}
