/*
 * No-argument callback whose invoke has an empty body, so calling it changes nothing.
 */
package com.example.audiobtbridge

internal object CustomPanelPcmClick : () -> Unit {
    override fun invoke() {}
}
