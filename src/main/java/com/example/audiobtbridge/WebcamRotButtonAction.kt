package com.example.audiobtbridge

internal class WebcamRotButtonAction : Function0<Unit> {

    /**
     * Invoking has no effect; clicking the button that uses this does nothing.
     */
    override fun invoke(): Unit {
        Unit
    }
}
