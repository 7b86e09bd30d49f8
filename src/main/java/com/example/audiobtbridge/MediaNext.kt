package com.example.audiobtbridge

internal class MediaNext : () -> Unit {

    override fun invoke() {
        // Sends media command CMD_NEXT; all three media layouts use it.
        PcMedia.command(PcMedia.CMD_NEXT)
    }
}
