package com.example.audiobtbridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/**
 * Recebe o resultado do PackageInstaller (ver [UpdateManager.install]). A intent de
 * confirmação vem em [Intent.EXTRA_INTENT] e é repassada ao [UpdateManager.onStatus].
 */
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        @Suppress("DEPRECATION")
        val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        UpdateManager.onStatus(
            context,
            intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999),
            intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE),
            confirm
        )
    }
}
