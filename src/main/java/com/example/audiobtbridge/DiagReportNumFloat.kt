package com.example.audiobtbridge

// Formats a float with the report's number format.
internal object DiagReportNumFloat : (Float) -> CharSequence {
    /**
     * Delegates so floats match the report's shared DiagReport.num number format.
     */
    override operator fun invoke(f: Float): CharSequence = DiagReport.num(f)
}
