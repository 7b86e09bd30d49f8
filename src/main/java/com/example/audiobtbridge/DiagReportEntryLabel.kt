package com.example.audiobtbridge

// Formats a map entry as "key×count".
internal object DiagReportEntryLabel : (Map.Entry<String, Int>) -> CharSequence {
    /**
     * Example: entry "a" to 3 gives "a×3"; the key is not quoted.
     */
    override operator fun invoke(it: Map.Entry<String, Int>): CharSequence = "${it.key}×${it.value}"
}
