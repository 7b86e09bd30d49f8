package com.example.audiobtbridge

import org.json.JSONObject

// JSON-quotes a string for the report.
internal object DiagReportQuoteKey : (String) -> CharSequence {
    /**
     * Keys get the same JSON quoting: escapes plus surrounding double quotes.
     */
    override operator fun invoke(it: String): CharSequence = JSONObject.quote(it)
}
