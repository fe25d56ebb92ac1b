package com.mibelix.checker

import android.provider.Settings
import android.view.WindowManager
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.mibelix.AppTest
import com.mibelix.MainActivity
import com.mibelix.R
import com.mibelix.invoke
import com.mibelix.overlayWith
import com.mibelix.startedActivity
import com.mibelix.toast.OverlayActivity
import com.mibelix.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.time.Duration
import java.util.Calendar

class CheckerChannelTest : AppTest() {
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }

    private fun checker(method: String, arguments: Any? = null) = controller.get().invoke("com.mibelix/checker", method, arguments)

    private fun keepAliveState() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("KeepAliveWork").get().singleOrNull()?.state

    @Test
    fun willStartNowAnswersWhetherTheSlotIsReadyNow() {
        setLocalTime(12)
        assertEquals(true, checker("willStartNow", mapOf("time_slot" to slotJson(11, 13))))
        assertEquals(false, checker("willStartNow", mapOf("time_slot" to slotJson(11, 13), "new_activated" to false)))
        assertEquals(false, checker("willStartNow", mapOf("time_slot" to "")))
        assertEquals(false, checker("willStartNow"))

        setLocalTime(1)
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }
        val overnight = slotJson(22, 6, listOf(TimeSlot.convertDayOfWeek(yesterday[Calendar.DAY_OF_WEEK])))
        assertEquals(true, checker("willStartNow", mapOf("time_slot" to overnight)))
    }

    @Test
    fun startRunsTheCheckerThroughOverlayActivityAndQueuesKeepAliveThenStopUndoesBoth() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.mibelix.androidx-startup")

        ShadowSettings.setCanDrawOverlays(false)
        assertEquals(true, checker("start"))
        assertNull(startedActivity())

        ShadowSettings.setCanDrawOverlays(true)
        flutterPrefs().edit().putBoolean("flutter.prefs_user_legacy_mode_on", true).commit()
        checker("start")
        assertNull(startedActivity())

        flutterPrefs().edit().putBoolean("flutter.prefs_user_legacy_mode_on", false).commit()
        checker("start")
        val overlayIntent = shadowOf(app).nextStartedActivity
        assertEquals(OverlayActivity::class.java.name, overlayIntent.component!!.className)
        val overlayActivity = Robolectric.buildActivity(OverlayActivity::class.java, overlayIntent).setup().get()
        assertEquals(CheckerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(overlayActivity.isFinishing)
        assertEquals(WorkInfo.State.ENQUEUED, keepAliveState())

        assertEquals(true, checker("stop"))
        assertEquals(CheckerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(WorkInfo.State.CANCELLED, keepAliveState())
    }

    @Test
    fun openApplicationDetailsSettingsOpensThisAppOrAnswersFalseWithoutActivity() {
        assertEquals(true, checker("openApplicationDetailsSettings"))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:com.mibelix", intent.dataString)

        controller.pause().stop().destroy()
        assertEquals(false, checker("openApplicationDetailsSettings"))
        assertNull(startedActivity())
    }

    @Test
    fun showNotificationSettingsShowsTheOverlayForFiveSecondsAndOpensNotificationSettings() {
        assertEquals(true, checker("showNotificationSettings"))
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, startedActivity())
        assertTrue(waitFor { overlayWith(R.id.titleText) != null })

        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(4800))
        assertNotNull(overlayWith(R.id.titleText))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertNull(overlayWith(R.id.titleText))
    }
}
