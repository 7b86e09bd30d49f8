package com.example.audiobtbridge

/** Passos de 2 kbps a partir de 64 kbps. */
internal object CustomPanelBitrateLabel : (Int) -> String {
    /**
     * Index 8 shows "80 kbps"; keep in step with the stored bitrate formula.
     */
    override fun invoke(i: Int) = "${i * 2 + 64} kbps"
}
