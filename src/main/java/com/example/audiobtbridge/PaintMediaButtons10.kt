package com.example.audiobtbridge

internal class PaintMediaButtons10 : Function0<Unit> {

    override fun invoke(): Unit {
        // Sends media command 5, the same as PaintMediaButtons3 and PaintMediaButtons6.
        PcMedia.command(5)
    }
}
