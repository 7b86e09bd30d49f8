/*
 * Turns phone motion into pointer movement. start registers gyroscope and gravity-or-accelerometer
 * listeners on one dedicated HandlerThread, so every onSensorChanged call and AirMath update runs
 * on that thread. Gravity samples update the pose and publish upX, while gyro samples become pixel
 * deltas passed to out. engaged, gain and accelMode may be written from other threads. A change of
 * engaged only sets resetMotion, which the sensor thread consumes before its next gyro sample to
 * clear the filter and remainder state.
 */
package com.example.audiobtbridge

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Process

/**
 * Phone as a desk air-mouse: gyroscope and gravity (or accelerometer) events
 * are fed to AirMath on a background thread and the resulting pixel deltas
 * are passed to [out].
 */
class AirMouse(ctx: Context, private val out: (Int, Int) -> Unit = RemoteInput::move) : SensorEventListener {
    private val sm = ctx.getSystemService(SensorManager::class.java)
    private val gyro = sm?.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
    /**
     * Falls back to the raw accelerometer when no gravity sensor exists, and onSensorChanged then
     * low-passes it with a smaller alpha.
     */
    private val gravity = sm?.getDefaultSensor(Sensor.TYPE_GRAVITY)
        ?: sm?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private var thread: HandlerThread? = null

    @Volatile var engaged = false
        set(v) { if (v != field) resetMotion = true; field = v }
    @Volatile var gain = 1.0f
    @Volatile var accelMode = 1          // 0 = none, 1 = mild, 2 = strong acceleration
    private val math = AirMath()
    @Volatile private var resetMotion = true
    @Volatile var upX = 0f               // x component of AirMath.up
        private set

    val available get() = gyro != null && gravity != null

    fun start(): Boolean {
        if (!available) return false
        if (thread != null) return true
        val ht = HandlerThread("liame-air", Process.THREAD_PRIORITY_DISPLAY).also { it.start() }
        thread = ht
        val h = Handler(ht.looper)
        math.reset()
        resetMotion = true
        // Sampling periods are in microseconds: about 200 Hz for the gyroscope and 100 Hz for the
        // pose.
        sm!!.registerListener(this, gyro, 5_000, h)
        sm.registerListener(this, gravity, 10_000, h)
        return true
    }

    fun stop() {
        sm?.unregisterListener(this)
        thread?.quitSafely(); thread = null
        engaged = false
    }

    override fun onSensorChanged(e: SensorEvent) {
        when (e.sensor.type) {
            Sensor.TYPE_GRAVITY -> {
                math.onGravity(e.values[0], e.values[1], e.values[2], 1f)
                upX = math.up[0]
            }
            Sensor.TYPE_ACCELEROMETER -> {
                math.onGravity(e.values[0], e.values[1], e.values[2], 0.1f)
                upX = math.up[0]
            }
            Sensor.TYPE_GYROSCOPE -> {
                // Clearing here, rather than in the engaged setter, keeps every AirMath call on
                // the sensor thread.
                if (resetMotion) {
                    resetMotion = false
                    math.resetMotion()
                }
                val delta = math.onGyro(e.values[0], e.values[1], e.values[2], e.timestamp, engaged, gain, accelMode)
                    ?: return
                if (delta[0] != 0 || delta[1] != 0) out(delta[0], delta[1])
            }
        }
    }

    override fun onAccuracyChanged(s: Sensor?, a: Int) = Unit
}
