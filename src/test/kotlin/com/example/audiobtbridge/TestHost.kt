package com.example.audiobtbridge

import android.app.Application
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
}
