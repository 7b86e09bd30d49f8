/*
 * Formats a slider position as its plain decimal number, with no unit.
 */
package com.example.audiobtbridge

internal object CustomPanelIntLabel : (Int) -> String {
    override fun invoke(i: Int) = "$i"
}
