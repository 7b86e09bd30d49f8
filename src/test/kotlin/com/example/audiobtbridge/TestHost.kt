package com.example.audiobtbridge

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.example.audiobtbridge.stubpc.StubPc
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/**
 * Completa o host Robolectric com o que um aparelho real já tem: o uid do app ligado ao pacote
 * e um armazenamento externo montado. Chamado antes de abrir qualquer tela.
 */
object TestHost {
    fun prepare(): Application {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setPackagesForUid(app.applicationInfo.uid, app.packageName)
        ShadowEnvironment.addExternalDir(File(app.filesDir, "sdcard").apply { mkdirs() }.path)
        return app
    }

    /** A view e todas as que ela contém, em ordem. */
    fun all(v: View): List<View> = listOf(v) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    /** Roda a main até [f] dar não nulo (no máximo [ms] de relógio real). */
    fun <T> until(what: String, ms: Long = 10_000, f: () -> T?): T {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            f()?.let { return it }
            if (System.currentTimeMillis() > end) throw AssertionError("esperou demais: $what")
            Thread.sleep(20)
        }
    }

    /** O PC substituto; as portas são fixas: outro teste em outra JVM pode estar com elas, espera liberar. */
    fun startPc(app: Application): StubPc {
        val end = System.currentTimeMillis() + 120_000
        while (true) {
            val p = StubPc(File(app.cacheDir, "pc").apply { deleteRecursively() })
            try { return p.start() } catch (e: java.net.BindException) {
                p.close(); if (System.currentTimeMillis() > end) throw e; Thread.sleep(500)
            }
        }
    }
}
