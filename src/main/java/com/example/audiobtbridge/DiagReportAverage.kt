package com.example.audiobtbridge

import kotlin.jvm.internal.Ref

// Divides a total by the playing count; 0 when nothing was playing.
internal class DiagReportAverage(private val playing: Ref.IntRef) : (Float) -> Float {
    /**
     * Reads the shared counter at each call; 9f with 3 playing gives 3f.
     */
    override operator fun invoke(f: Float): Float = if (playing.element == 0) 0f else f / playing.element
}
