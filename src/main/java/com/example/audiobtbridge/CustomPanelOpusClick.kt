/*
 * No-argument callback whose invoke has an empty body, so calling it changes nothing.
 */
package com.example.audiobtbridge

internal object CustomPanelOpusClick : () -> Unit {
    override fun invoke() {}
}
