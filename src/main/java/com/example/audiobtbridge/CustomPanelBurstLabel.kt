/*
 * Formats a burst count as a label, so 1 gives "1 burst(s)".
 */
package com.example.audiobtbridge

internal object CustomPanelBurstLabel : (Int) -> String {
    override fun invoke(i: Int) = "$i burst(s)"
}
