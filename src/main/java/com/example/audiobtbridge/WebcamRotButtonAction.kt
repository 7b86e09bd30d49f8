/*
 * Action with an empty body, so invoking it has no effect.
 */
package com.example.audiobtbridge

internal class WebcamRotButtonAction : () -> Unit {

    override fun invoke() {}
}
