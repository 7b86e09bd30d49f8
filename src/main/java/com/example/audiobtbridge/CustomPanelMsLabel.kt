/*
 * Formats a slider position as whole milliseconds, so 20 gives "20 ms".
 */
package com.example.audiobtbridge

internal object CustomPanelMsLabel : (Int) -> String {
    override fun invoke(i: Int) = "$i ms"
}
