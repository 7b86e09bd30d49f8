package com.example.audiobtbridge

internal class PaintMediaButtons11 : Function0<Unit> {

    override fun invoke(): Unit {
        // Sends media command 4, the same as PaintMediaButtons4 and PaintMediaButtons9.
        PcMedia.command(4)
    }
}
