/*
 * Maps a slider index to a bitrate in the profile copy: index 3 gives 70,000.
 */
package com.example.audiobtbridge

internal class CustomPanelBitrate(private val index: Int) : (Profile) -> Profile {
    override fun invoke(p: Profile) = p.copy(bitrate = index * 2_000 + 64_000)
}
