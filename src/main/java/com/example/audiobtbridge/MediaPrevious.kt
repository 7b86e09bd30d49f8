package com.example.audiobtbridge

internal class MediaPrevious : () -> Unit {
    /**
     * Sends media command CMD_PREV; all three media layouts use it.
     */
    override fun invoke() { PcMedia.command(PcMedia.CMD_PREV) }
}
