package com.example.audiobtbridge

// Capture column index by name (-1 when the column is absent).
internal object DiagReportColumnIndex : (String) -> Int {
    /**
     * Lookup is by exact name; callers must handle a -1 result.
     */
    override operator fun invoke(name: String): Int = DiagReport.COLUMNS.indexOf(name)
}
