package com.example.audiobtbridge

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

/** Lê o stream até EOF, desistindo se passar de [max] bytes. */
@Throws(IOException::class)
fun InputStream.readCapped(max: Int): ByteArray? {
    val out = ByteArrayOutputStream()
    val buf = ByteArray(64 * 1024)
    while (true) {
        val n = read(buf)
        if (n < 0) break
        out.write(buf, 0, n)
        // The size is checked after each chunk, so up to 64 KiB past max is read first.
        if (out.size() > max) return null
    }
    return out.toByteArray()
}
