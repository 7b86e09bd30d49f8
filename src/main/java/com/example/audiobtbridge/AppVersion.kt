/*
 * Reads this app's version from the package manager, falling back to "?" or 0 on failure, and
 * compares version strings: compatible checks only the first two dot-separated parts, and compare
 * orders them part by part numerically.
 */
package com.example.audiobtbridge

import android.content.Context

object AppVersion {
    // versionName may be null.
    fun name(ctx: Context): String = try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "?" } catch (e: Exception) { "?" }
    fun code(ctx: Context): Long = try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode } catch (e: Exception) { 0L }
    /** Same major.minor. */
    fun compatible(a: String, b: String): Boolean = a.split('.').take(2) == b.split('.').take(2)

    /** Numeric ordering of dot-separated versions; missing or non-numeric
     *  parts count as 0. */
    fun compare(a: String, b: String): Int {
        val pa = a.split('.').map { it.trim().toIntOrNull() ?: 0 }
        val pb = b.split('.').map { it.trim().toIntOrNull() ?: 0 }
        // Shorter versions are padded with zeros, so "1.2" equals "1.2.0" and "1.10" sorts above
        // "1.9".
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val c = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }
}
