/*
 * Copies the profile with frameCode read from frames at index; an index outside the array throws.
 */
package com.example.audiobtbridge

internal class CustomPanelFrameSize(
    private val frames: IntArray,
    private val index: Int,
) : (Profile) -> Profile {
    override fun invoke(p: Profile) = p.copy(frameCode = frames[index])
}
