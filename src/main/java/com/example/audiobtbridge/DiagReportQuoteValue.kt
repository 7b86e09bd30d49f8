package com.example.audiobtbridge

import org.json.JSONObject

// JSON-quotes a string for the report.
internal object DiagReportQuoteValue : (String) -> CharSequence {
    /**
     * Returns the string in double quotes, with JSON escapes applied to its content.
     */
    override operator fun invoke(it: String): CharSequence = JSONObject.quote(it)
}
