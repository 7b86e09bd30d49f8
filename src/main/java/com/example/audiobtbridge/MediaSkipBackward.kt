package com.example.audiobtbridge

internal class MediaSkipBackward(private val sk: Int) : Function0<Unit> {
    /**
     * Sends the step negated, so sk = 10 calls skip(-10).
     */
    override fun invoke(): Unit { PcMedia.skip(-sk) }
}
