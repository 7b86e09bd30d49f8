/*
 * Profile transformer that returns a copy with autoCodec set to the constructor flag.
 */
package com.example.audiobtbridge

internal class CustomPanelAutoCodec(private val enabled: Boolean) : (Profile) -> Profile {
    override fun invoke(p: Profile) = p.copy(autoCodec = enabled)
}
