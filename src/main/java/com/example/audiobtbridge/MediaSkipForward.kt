package com.example.audiobtbridge

internal class MediaSkipForward(private val sk: Int) : Function0<Unit> {

    override fun invoke(): Unit {
        // Sends sk unchanged; MediaSkipBackward sends the same step negated.
        PcMedia.skip(sk)
    }
}
