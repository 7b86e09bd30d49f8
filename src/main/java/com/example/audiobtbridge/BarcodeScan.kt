package com.example.audiobtbridge

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

/** Leitor de codigos pro app do PC. Usa o ZXing so pra LER (nao gera nada): Code 128, QR,
 *  EAN-13/EAN-8 e UPC-A/UPC-E.
 *
 *  Entrada: o plano Y do celular cortado a FAIXA CENTRAL (metade da largura, 85% da altura).
 *  O recorte e GIRADO 90 graus pra horizontal e o ZXing acha a faixa sozinho. */
object BarcodeScan {

    private val reader = MultiFormatReader().apply { setHints(
        mapOf(
            DecodeHintType.POSSIBLE_FORMATS to listOf(
                BarcodeFormat.CODE_128, BarcodeFormat.QR_CODE,
                BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E
            ),
            DecodeHintType.TRY_HARDER to true,
            DecodeHintType.CHARACTER_SET to "UTF-8",
        )
    ) }

    class Hit(val format: BarcodeFormat, val raw: String)

    /** Tenta a FAIXA CENTRAL girada (quando `both` tambem tenta o mesmo recorte sem girar).
     *  `tmp`: byte[] pra reutilizar; null = cria. */
    @Synchronized
    fun decode(y: ByteArray, stride: Int, width: Int, height: Int, both: Boolean, tmp: ByteArray? = null): Hit? {
        // a FAIXA: metade da largura, 85% da altura, centrada na imagem.
        val cropW = width / 2
        val cropH = height * 85 / 100
        val left = (width - cropW) / 2
        val top = (height - cropH) / 2
        // `tmp`: buffer reutilizavel pro lado GIRADO.
        val rotLen = cropW * cropH
        /**
         * The caller's tmp is reused and overwritten only if it holds at least cropW*cropH bytes.
         * Otherwise a new array is allocated on every call.
         */
        val rot = if (tmp != null && tmp.size >= rotLen) tmp else ByteArray(rotLen)
        // gira o recorte 90 graus.
        for (row in 0 until cropH) {
            val src = (top + row) * stride + left
            for (col in 0 until cropW) {
                // Rotates the crop 90 degrees clockwise: source (row, col) lands at rotated row
                // col, column cropH-1-row. The result is cropH wide and cropW tall. For 640x480
                // input, cropW=320, cropH=408, left=160, top=36.
                rot[col * cropH + (cropH - 1 - row)] = y[src + col]
            }
        }
        /**
         * Width and height are swapped here because the rotated buffer is cropH pixels per row and
         * cropW rows.
         */
        val hit = read(PlanarYUVLuminanceSource(rot, cropH, cropW, 0, 0, cropH, cropW, false))
        if (hit != null || !both) return hit
        // o mesmo recorte sem girar, se nao achou girado.
        return read(PlanarYUVLuminanceSource(
            y, stride, height, left, top, cropW, cropH, false))
    }

    private fun read(src: PlanarYUVLuminanceSource): Hit? = try {
        val result = reader.decodeWithState(BinaryBitmap(HybridBinarizer(src)))
        // A decode with null or empty text counts as no hit.
        result.text?.takeIf { it.isNotEmpty() }?.let { Hit(result.barcodeFormat, it) }
    } catch (_: Exception) {
        null
    } finally {
        // The one shared reader is reset after every attempt so no state carries into the next
        // image. This is why decode is synchronized.
        reader.reset()
    }

    fun label(f: BarcodeFormat) = when (f) {
        BarcodeFormat.CODE_128 -> tr("Code 128"); BarcodeFormat.QR_CODE -> tr("QR Code")
        BarcodeFormat.EAN_13 -> "EAN-13"; BarcodeFormat.EAN_8 -> "EAN-8"
        BarcodeFormat.UPC_A -> "UPC-A"; BarcodeFormat.UPC_E -> "UPC-E"
        else -> f.name
    }

    /** Significado em linguagem leve, pro CARTAO do PC. Heuristica — nunca
     *  inventa alem do que a estrutura do codigo garante. */
    fun meaning(h: Hit): String {
        val r = h.raw.trim()
        // all() is true on an empty string, so whitespace-only text falls through to the number
        // branch with 0 digits.
        val digits = r.all { it.isDigit() }
        return when {
            // IMEI: 15 digitos + Luhn valido.
            digits && r.length == 15 && luhn(r) ->
                trf("IMEI \u00b7 fabricante TAC {} \u00b7 s\u00e9rie {}",
                    r.take(8), r.substring(8, 14))
            // Produto GS1: pais pelo prefixo da EAN-13.
            h.format == BarcodeFormat.EAN_13 -> {
                val pais = when {
                    r.startsWith("789") || r.startsWith("790") -> tr("Brasil")
                    r.startsWith("0") -> tr("EUA/Canad\u00e1")
                    r.startsWith("2") -> tr("c\u00f3digo interno da loja")
                    else -> trf("prefixo {}", r.take(3))
                }
                // Drops the 3-digit prefix and the final check digit of the 13, leaving characters
                // 4 to 12.
                trf("Produto \u00b7 {} \u00b7 empresa e item {}", pais, r.substring(3, 12))
            }
            h.format == BarcodeFormat.EAN_8 || h.format == BarcodeFormat.UPC_A ||
                    h.format == BarcodeFormat.UPC_E ->
                trf("Produto ({})", label(h.format))
            (r.startsWith("http://", true) || r.startsWith("https://", true)) ->
                tr("Link") + " \u00b7 " + r.substringAfter("://").substringBefore('/')
                    .substringBefore('?').take(60)
            r.startsWith("WIFI:", true) -> {
                val rede = field(r, "S"); val tem = field(r, "P").isNotEmpty()
                if (tem) trf("Wi-Fi \u00b7 rede {} \u00b7 com senha", rede.ifEmpty { "?" })
                else trf("Wi-Fi \u00b7 rede {}", rede.ifEmpty { "?" })
            }
            r.startsWith("BEGIN:VCARD", true) -> {
                val nome = r.lineSequence().firstOrNull { it.startsWith("FN", true) }
                    ?.substringAfter(':') ?: tr("sem nome")
                tr("Contato") + " \u00b7 " + nome
            }
            r.startsWith("tel:", true) -> tr("Telefone") + " \u00b7 " + r.substring(4)
            r.startsWith("mailto:", true) ->
                "E-mail \u00b7 " + r.substring(7).substringBefore('?')
            // Pix copia-e-cola: payload iniciado em "000201" com a chave do Pix.
            r.startsWith("000201") && r.contains("br.gov.bcb.pix", true) ->
                tr("Pix (copia e cola)")
            digits -> trf("N\u00famero \u00b7 {} d\u00edgitos", r.length)
            r.length > 60 -> trf("Texto \u00b7 {} caracteres", r.length)
            else -> tr("Texto")
        }
    }

    /** Higieniza o texto pra MOSTRAR no PC sem quebrar o layout: quebras/tabs viram espaco
     *  (UMA linha), qualquer outro controle e removido, e o texto e cortado no fim ate caber
     *  em 1000 bytes UTF-8. */
    fun clean(raw: String): String {
        var out = raw.replace("\r\n", " ").replace('\n', ' ').replace('\t', ' ')
            .filter { !it.isISOControl() }.trim()
        // Drops one character at a time and re-encodes, so multibyte characters are never cut in
        // the middle of their bytes.
        while (out.toByteArray(Charsets.UTF_8).size > 1000) out = out.dropLast(1)
        return out
    }

    fun luhn(d: String): Boolean {
        var sum = 0
        for ((i, c) in d.reversed().withIndex()) {
            var v = c - '0'
            // Every second digit from the right is doubled, and 9 is subtracted when the result
            // exceeds 9, which equals summing its digits. For "79927398713" the sum is 70, so it
            // is valid.
            if (i % 2 == 1) { v *= 2; if (v > 9) v -= 9 }
            sum += v
        }
        return sum % 10 == 0
    }

    private fun field(wifi: String, key: String): String {
        // escapes do formato Wi-Fi (\; \, \: \\) — tira as barras, suficiente pro nome da rede.
        val re = Regex("(?:^|;|:)" + key + ":((?:\\\\.|[^;])*)")
        // substringAfter(':') strips "WIFI:" so fields can be matched from the start.
        // "WIFI:S:Casa;P:abc;;" gives S = "Casa". A missing key gives "".
        return re.find(wifi.substringAfter(':'))?.groupValues?.get(1)?.replace("\\", "") ?: ""
    }
}
