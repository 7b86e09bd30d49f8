/*
 * Action that passes sk to PcMedia.skip unchanged; the backward action negates it.
 */
package com.example.audiobtbridge

internal class MediaSkipForward(private val sk: Int) : () -> Unit {

    override fun invoke() {
        PcMedia.skip(sk)
    }
}
