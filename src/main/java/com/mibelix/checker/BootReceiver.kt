/*
 * Starts CheckerService after boot, but only when ModeSettings reports both silent and legacy mode
 * enabled. The locked-boot broadcast starts it only when BlackOutListener.isAboveAndroid13() is
 * false; the normal boot broadcast also starts it when BlackOutListener reports legacy mode off.
 */
package com.mibelix.checker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.mibelix.guard.BlackOutListener
import settings.ModeSettings

class BootReceiver : BroadcastReceiver() {
    private fun startChecker(context: Context) {
        val silentModeOn = ModeSettings.isSilentModeEnabled(context)
        val legacyModeOn = ModeSettings.isLegacyModeEnabled(context)

        if (silentModeOn and legacyModeOn) {
            CheckerService.start(context)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // Without a context nothing can be read or started, so the broadcast is ignored.
        if (context == null)
            return

        when (intent?.action) {
            Intent.ACTION_LOCKED_BOOT_COMPLETED -> {
                if (!BlackOutListener.isAboveAndroid13())
                    startChecker(context)
            }
            Intent.ACTION_BOOT_COMPLETED -> {
                if (!BlackOutListener.isAboveAndroid13() || !BlackOutListener.isLegacyModeOn(context)) {
                    startChecker(context)
                }
            }
        }
    }
}
