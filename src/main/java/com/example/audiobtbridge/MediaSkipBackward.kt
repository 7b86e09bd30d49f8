/*
 * Action that passes sk to PcMedia.skip with its sign flipped.
 */
package com.example.audiobtbridge

internal class MediaSkipBackward(private val sk: Int) : () -> Unit {
    override fun invoke() { PcMedia.skip(-sk) }
}
