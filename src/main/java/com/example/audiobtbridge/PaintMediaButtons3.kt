package com.example.audiobtbridge

internal class PaintMediaButtons3 : Function0<Unit> {
    /**
     * Sends media command 5, the same as PaintMediaButtons6 and PaintMediaButtons10.
     */
    override fun invoke(): Unit { PcMedia.command(5) }
}
