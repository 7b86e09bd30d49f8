package com.example.audiobtbridge

import org.json.JSONObject

// Builds one incident's JSON object for the report's incident list.
internal class DiagReportIncidentJson(
    private val hasCtx: Boolean, private val n: Int,
    private val c: DiagCapture, private val col: (String) -> Int,
) : (DiagIncidents.Incident) -> CharSequence {
    override operator fun invoke(i: DiagIncidents.Incident): CharSequence = buildString {
        // Millisecond fields become seconds by float division, so 1500 ms gives 1.5.
        append("{\"start_s\":").append(DiagReport.num(i.startMs / 1000f))
        append(",\"end_s\":").append(DiagReport.num(i.endMs / 1000f))
        // The slug goes under "cause"; the free-form cause string goes under "text".
        append(",\"cause\":").append(JSONObject.quote(i.slug))
        append(",\"text\":").append(JSONObject.quote(i.cause))
        // Integer counts are appended unquoted, so they appear as JSON numbers.
        append(",\"underruns\":").append(i.underruns).append(",\"expands\":").append(i.expands)
        append(",\"losses\":").append(i.losses).append(",\"late\":").append(i.late)
        append(",\"xruns\":").append(i.xruns).append(",\"disconnects\":").append(i.disconnects)
        append(",\"net_gaps\":").append(i.netGaps)
        append(",\"net_gap_max_ms\":").append(DiagReport.num(i.netGapMaxMs))
        append(",\"callback_gaps\":").append(i.cbGaps)
        append(",\"pc_stalls\":").append(i.pcStalls)
        append(",\"rssi_dbm\":").append(DiagReport.num(i.rssi))
        append(",\"on_screen_pct\":").append(i.onScreenPct)
        // Recovery time is reported in seconds, like start and end.
        append(",\"recovery_s\":").append(DiagReport.num(i.recoveryMs / 1000f))
        // Context bits 4 (on cable) and 8 (power saver) for this incident
        append(",\"on_cable\":").append(DiagReport.buildCtxBit(hasCtx, n, c, col, i, 4))
        append(",\"power_saver\":").append(DiagReport.buildCtxBit(hasCtx, n, c, col, i, 8))
        append('}')
    }
}
