package com.mibelix.checker

import android.app.AppOpsManager
import android.content.Intent
import android.os.Build
import android.os.Process
import androidx.work.testing.TestListenableWorkerBuilder
import com.mibelix.AppTest
import com.mibelix.idleMain
import com.mibelix.toast.OverlayActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers

class StartersTest : AppTest() {
    private fun keepAliveStarts(overlay: Boolean, usageAccess: Boolean): Boolean {
        ShadowSettings.setCanDrawOverlays(overlay)
        val mode = if (usageAccess) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)
        TestListenableWorkerBuilder.from(app, KeepAliveWorker::class.java).build().doWork()
        idleMain()
        return shadowOf(app).nextStartedActivity?.component?.className == OverlayActivity::class.java.name
    }

    @Test
    fun keepAliveStartsTheCheckerOnlyWithOverlayPermissionAndUsageAccess() {
        assertTrue(keepAliveStarts(overlay = true, usageAccess = true))
        assertFalse(keepAliveStarts(overlay = false, usageAccess = true))
        assertFalse(keepAliveStarts(overlay = true, usageAccess = false))
    }

    private fun bootStarts(action: String, sdk: Int): Boolean {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        try {
            app.sendBroadcast(Intent(action).setPackage(app.packageName))
            idleMain()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        return shadowOf(app).nextStartedService?.component?.className == CheckerService::class.java.name
    }

    @Test
    fun bootStartsTheCheckerWithSilentAndLegacyModeOnUpToAndroid13Only() {
        ShadowSettings.setCanDrawOverlays(true)
        flutterPrefs().edit().putBoolean("flutter.prefs_user_silent_mode_on", true)
            .putBoolean("flutter.prefs_user_legacy_mode_on", true).commit()
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED)) {
            assertEquals(action, true, bootStarts(action, 33))
            assertEquals(action, false, bootStarts(action, 35))
        }
    }
}
