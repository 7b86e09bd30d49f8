/*
 * Shows a pairing number on the UI thread for the user to confirm. It blocks the calling thread
 * until the user answers or time runs out, and returns true only when CONFIRMAR is pressed.
 */
package com.example.audiobtbridge

import android.app.AlertDialog

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

internal class PairingConfirmDialog(
    private val activity: MainActivity
) : (Int) -> Boolean {

    override fun invoke(number: Int): Boolean {
        // Mostra o código no celular para o usuário conferir no PC e espera
        // a confirmação (até 70 s).
        val latch = CountDownLatch(1)
        var ok = false
        activity.runOnUiThread {
            // Two zero-padded groups of three digits, e.g. 42517 gives "042 517".
            val code = String.format("%03d %03d", number / 1000, number % 1000)
            AlertDialog.Builder(activity)
                .setTitle(tr("Confirme o código"))
                .setMessage(
                    "$code\n\n" +
                        tr("Confirme somente se o PC mostra exatamente estes números. Depois clique em CONFIRMAR também no PC.")
                )
                .setCancelable(false)
                .setPositiveButton(tr("CONFIRMAR")) { _, _ -> ok = true; latch.countDown() }
                .setNegativeButton(tr("Cancelar")) { _, _ -> latch.countDown() }
                .show()
        }
        // Awaiting on the main thread would block the dialog posted there. A timeout or Cancelar
        // both return false.
        latch.await(70, TimeUnit.SECONDS)
        return ok
    }
}
