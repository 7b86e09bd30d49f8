/*
 * Formats a gain value as a percent label, so 120 gives "120 %".
 */
package com.example.audiobtbridge

internal object MicGainLabel : (Int) -> String {
    override fun invoke(i: Int) = "$i %"
}
