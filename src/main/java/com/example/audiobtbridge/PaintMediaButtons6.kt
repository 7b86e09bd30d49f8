package com.example.audiobtbridge

internal class PaintMediaButtons6 : Function0<Unit> {

    override fun invoke(): Unit {
        // Sends media command 5, the same as PaintMediaButtons3 and PaintMediaButtons10.
        PcMedia.command(5)
    }
}
