package com.example.audiobtbridge

// Trims the text and upper-cases its first character
internal object DeckViewCapitalizeWord : (String) -> CharSequence {

    override fun invoke(it: String): CharSequence {
        var rawInput = it.trim().toString()
        // Blank input trims to an empty string and is returned without indexing.
        if (rawInput.length > 0) {
            // Only the first character changes: " play it " becomes "Play it".
            rawInput = Character.toUpperCase(rawInput[0]).toString() + rawInput.substring(1)
        }
        return rawInput
    }
}
