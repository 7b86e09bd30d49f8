package com.example.audiobtbridge

import kotlin.math.sqrt

/**
 * Pure (side-effect free) math for gyro air-mouse:
 *   onGravity  → low-pass, normalized gravity-sensor direction in device frame
 *   onGyro     → low-pass angular velocity, project it onto two axes derived
 *                from the gravity pose, dead zone, accel, integrate to pixels
 *   project    → the projection used by onGyro
 */
class AirMath {

    /** Unit gravity-sensor direction in device frame; starts at (0,0,1). */
    val up = floatArrayOf(0f, 0f, 1f)
    private var haveGravity = false
    private var lastT = 0L
    private val screenUp = floatArrayOf(0f, 1f, 0f)
    private var fx = 0f; private var fy = 0f; private var fz = 0f
    private var remX = 0f; private var remY = 0f
    private val outI = IntArray(2); private val rates = FloatArray(2)

    fun reset() { haveGravity = false; up[0] = 0f; up[1] = 0f; up[2] = 1f
        screenUp[0] = 0f; screenUp[1] = 1f; screenUp[2] = 0f; resetMotion() }

    /** Clears integration state (remainders/filters) but keeps gravity pose. */
    fun resetMotion() { lastT = 0; fx = 0f; fy = 0f; fz = 0f; remX = 0f; remY = 0f }

    fun onGravity(x: Float, y: Float, z: Float, alpha: Float) {
        val n = sqrt(x * x + y * y + z * z)
        if (n < 1f) return                              // freefall / not present: hold
        val a = if (haveGravity) alpha else 1f          // first sample snaps, then low-pass
        up[0] += a * (x / n - up[0])
        up[1] += a * (y / n - up[1])
        up[2] += a * (z / n - up[2])
        val m = sqrt(up[0] * up[0] + up[1] * up[1] + up[2] * up[2])
        up[0] /= m; up[1] /= m; up[2] /= m
        haveGravity = true
        val hn = sqrt(up[0] * up[0] + up[1] * up[1])
        if (hn > 0.35f) { screenUp[0] = up[0] / hn; screenUp[1] = up[1] / hn; screenUp[2] = 0f }
    }

    /** out[0] = rate about up.
     *  out[1] = rate about normalize(a) × up, where a is the sum of -Z and
     *           screenUp, each with its component along up removed.
     *  Returns false (out[1] = 0) when a is too short to normalize. */
    fun project(wx: Float, wy: Float, wz: Float, out: FloatArray): Boolean {
        val ux = up[0]; val uy = up[1]; val uz = up[2]
        val sx = screenUp[0]; val sy = screenUp[1]; val sz = screenUp[2]
        out[0] = wx * ux + wy * uy + wz * uz
        val c = -uz                                     // (-Z) · up
        val d = sx * ux + sy * uy + sz * uz             // screenUp · up
        var aX = 0f - c * ux + (sx - d * ux)
        var aY = 0f - c * uy + (sy - d * uy)
        var aZ = -1f - c * uz + (sz - d * uz)
        val n = sqrt(aX * aX + aY * aY + aZ * aZ)
        if (n < 0.15f) { out[1] = 0f; return false }
        aX /= n; aY /= n; aZ /= n
        out[1] = wx * (aY * uz - aZ * uy) + wy * (aZ * ux - aX * uz) + wz * (aX * uy - aY * ux)
        return true
    }

    /** Returns px (dx, dy) to move, or null if gated/held. The returned array is reused. */
    fun onGyro(wx: Float, wy: Float, wz: Float, tNs: Long, engaged: Boolean, gain: Float, accelMode: Int): IntArray? {
        if (!haveGravity) { lastT = tNs; return null }
        val last = lastT.also { lastT = tNs }
        if (last == 0L) { fx = wx; fy = wy; fz = wz; return null }
        val dt = ((tNs - last) / 1e9f).coerceIn(0f, 0.05f)
        if (dt <= 0f) return null
        val k = dt / (TAU + dt)
        fx += k * (wx - fx); fy += k * (wy - fy); fz += k * (wz - fz)
        if (!engaged) { remX = 0f; remY = 0f; return null }
        project(fx, fy, fz, rates)
        val rx = rates[0]; val ry = rates[1]
        val s = sqrt(rx * rx + ry * ry)
        if (s <= DEADZONE) return null
        val v = gain * PX_PER_RAD * accel(accelMode, s) * ((s - DEADZONE) / s) * dt
        val fxT = remX + -rx * v; val fyT = remY + -ry * v
        val ix = fxT.toInt(); val iy = fyT.toInt()
        remX = fxT - ix; remY = fyT - iy
        if (ix == 0 && iy == 0) return null
        outI[0] = ix; outI[1] = iy
        return outI
    }

    companion object {
        const val DEADZONE = 0.015f      // ~0.9 °/s
        const val PX_PER_RAD = 1800f
        const val TAU = 0.008f           // 8 ms low-pass time constant
        fun accel(mode: Int, speed: Float): Float = when (mode) {
            0 -> 1f
            2 -> (0.35f + 0.65f * speed).coerceIn(0.35f, 2.6f)
            else -> (0.5f + 0.35f * speed).coerceIn(0.5f, 1.8f)
        }
    }
}
