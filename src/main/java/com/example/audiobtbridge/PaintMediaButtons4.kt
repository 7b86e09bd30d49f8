package com.example.audiobtbridge

internal class PaintMediaButtons4 : Function0<Unit> {

    override fun invoke(): Unit {
        // Sends media command 4, the same as PaintMediaButtons9 and PaintMediaButtons11.
        PcMedia.command(4)
    }
}
