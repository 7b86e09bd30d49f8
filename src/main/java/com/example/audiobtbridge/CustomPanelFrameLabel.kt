package com.example.audiobtbridge

/** Cada quadro vale 2,5 ms; acima de 2 quadros avisa o limite do PCM. */
internal class CustomPanelFrameLabel(private val frames: IntArray) : (Int) -> String {
    /**
     * A frames value of 4 shows "10.0 ms" plus the PCM note; bad indexes throw.
     */
    override fun invoke(i: Int) = "${frames[i] * 2.5f} ms" +
        if (frames[i] > 2) tr(" (PCM usa no máx. 5 ms)") else ""
}
