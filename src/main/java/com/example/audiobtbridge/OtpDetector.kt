package com.example.audiobtbridge

/** Acha o código de uso único (verificação, login, 2FA) que uma notificação traz. */
object OtpDetector {
    // Palavras que anunciam um código; sem uma delas nenhum número conta (valores, telefones…).
    private val WORD = Regex("c[oó]digo|code|otp|verifica|senha|password|passcode|\\bpin\\b|token|" +
        "2fa|autentica|authentica|login|acesso|one[- ]time|confirma", RegexOption.IGNORE_CASE)
    // 4 a 8 dígitos soltos, ou 3+3 com hífen/espaço ("123-456"); nada colado a outro dígito,
    // a ponto/vírgula de valor, nem a hífen de telefone.
    private val NUM = Regex("(?<![\\d.,$]|\\d-)(\\d{3}[- ]\\d{3}|\\d{4,8})(?![\\d%]|[.,-]\\d)")

    /** O código (só dígitos) mais perto da palavra que o anuncia, ou null. */
    fun find(title: String, body: String): String? {
        val text = "$title\n$body"
        val words = WORD.findAll(text).map { it.range.first }.toList()
        if (words.isEmpty()) return null
        return NUM.findAll(text)
            .minByOrNull { m -> words.minOf { Math.abs(it - m.range.first) } }
            ?.value?.filter(Char::isDigit)
    }
}
