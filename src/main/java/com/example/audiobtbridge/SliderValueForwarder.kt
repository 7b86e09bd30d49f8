/*
 * Adds min to the raw slider position before calling onChange, so position 0 becomes min.
 */
package com.example.audiobtbridge

internal class SliderValueForwarder(
    private val onChange: (Int) -> Unit,
    private val min: Int
) : (Int) -> Unit {

    override fun invoke(i: Int) {
        onChange(i + min)
    }
}
