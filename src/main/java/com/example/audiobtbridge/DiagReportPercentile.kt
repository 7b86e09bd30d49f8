package com.example.audiobtbridge

// Value at quantile q of the list (index clamped to the last element); 0 when empty.
internal class DiagReportPercentile(private val totals: ArrayList<Float>) : (Float) -> Float {
    /**
     * Example: with size 4, q=0.5 picks index 2 and q=1.0 clamps to 3.
     */
    override operator fun invoke(q: Float) = if (totals.isEmpty()) 0f
                                             else totals[minOf(totals.size - 1, (q * totals.size).toInt())]
}
