/*
 * Bundles one diagnostic capture's samples, events and dropped count, histogram, request settings,
 * profile, metadata and end-of-capture stats.
 */
package com.example.audiobtbridge

class DiagCapture(val samples: FloatArray, val nSamples: Int, val cols: Int, val events: FloatArray, val nEvents: Int, val droppedEvents: Int, val interrupted: Boolean, val hist: IntArray, val bins: Int, val requestedSec: Int, val startedAtMs: Long, val profile: Profile, val meta: Map<String, String>, val statsAtEnd: FloatArray)
