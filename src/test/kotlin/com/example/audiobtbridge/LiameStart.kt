package com.example.audiobtbridge

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * Início do app sob o Robolectric (o host Android daqui): abre a MainActivity em cada aba,
 * imprime os textos que ela mostra e grava um PNG de cada aba em target/.
 * Roda com `mvn test -Dtest=LiameStart` (o nome não termina em Test, então `mvn test` não o pega).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LiameStart {
    @Test
    fun start() {
        TestHost.prepare()
        for (tab in listOf("home", "control", "deck", "settings")) {
            val ctrl = Robolectric.buildActivity(MainActivity::class.java,
                Intent(Intent.ACTION_MAIN).putExtra("liame.tab", tab)).setup()
            shadowOf(Looper.getMainLooper()).idle()
            val root = ctrl.get().window.decorView
            println("== aba $tab")
            texts(root).distinct().forEach { println("  $it") }
            File("target").mkdirs()
            File("target/liame-$tab.png").outputStream().use { shot(root).compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  -> target/liame-$tab.png")
            ctrl.pause().stop().destroy()
        }
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() && v.isShown })
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun shot(v: View): Bitmap {
        val b = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        return b
    }
}
