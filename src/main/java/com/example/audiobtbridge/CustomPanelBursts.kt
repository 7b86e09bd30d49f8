/*
 * Copies the profile with outputBursts set to the index itself, unscaled.
 */
package com.example.audiobtbridge

internal class CustomPanelBursts(private val index: Int) : (Profile) -> Profile {
    override fun invoke(p: Profile) = p.copy(outputBursts = index)
}
