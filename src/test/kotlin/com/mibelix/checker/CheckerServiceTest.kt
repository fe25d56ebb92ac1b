package com.mibelix.checker

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import app.overlay.Visibility.HIDE
import app.overlay.Visibility.SHOW
import com.mibelix.AppTest
import com.mibelix.R
import com.mibelix.WHITE_LIST_PREFIX
import com.mibelix.idleMain
import com.mibelix.installDialer
import com.mibelix.overlayWith
import com.mibelix.putInFront
import com.mibelix.registerFinishSound
import com.mibelix.startedActivity
import com.mibelix.waitFor
import com.mibelix.white_list.WhiteListActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings

class CheckerServiceTest : AppTest() {
    private var controller: ServiceController<CheckerService>? = null

    private fun startService(): CheckerService =
        Robolectric.buildService(CheckerService::class.java).create().startCommand(0, 1).also { controller = it }.get()

    @Before
    fun activeSlot() {
        registerFinishSound()
        ShadowSettings.setCanDrawOverlays(true)
        setLocalTime(12)
        saveSlots(slotJson(11, 13))
    }

    @After
    fun destroyService() {
        controller?.destroy()
    }

    @Test
    fun postsItsNotificationAndShowsTheOverlayWithTheFinishTime() {
        val service = startService()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Focus guard is on", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.notification_body), notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_splash, notification.smallIcon.resId)

        assertTrue(waitFor { overlayWith(R.id.finishTimeLabel)?.findViewById<TextView>(R.id.finishTimeLabel)?.text == "Blocked until 13:00" })
        val overlay = overlayWith(R.id.finishTimeLabel)!!
        overlay.findViewById<View>(R.id.defaultPhoneButton).performClick()
        assertEquals(Intent.ACTION_DIAL, startedActivity())
        overlay.findViewById<View>(R.id.whiteListButton).performClick()
        assertEquals(WhiteListActivity::class.java.name, startedActivity())
    }

    @Test
    fun overlayShowsOnlyWhenNoHideRuleHolds() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        installDialer("com.dialer")
        flutterPrefs().edit().putString("flutter.prefs_white_list_packages", "$WHITE_LIST_PREFIX![\"com.white\"]").commit()
        val service = startService()

        putInFront("com.other")
        assertEquals(SHOW, service.onRunTask())
        for (excepted in listOf("com.dialer", "com.google.android.photopicker", "com.white")) {
            putInFront(excepted)
            assertEquals(excepted, HIDE, service.onRunTask())
        }
        putInFront("com.other")

        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_RINGING)
        idleMain()
        assertEquals(SHOW, service.onRunTask())
        flutterPrefs().edit().putBoolean("flutter.prefs_purchase_is_premium", true).commit()
        assertEquals(HIDE, service.onRunTask())
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_IDLE)
        idleMain()
        assertEquals(SHOW, service.onRunTask())

        ShadowSettings.setCanDrawOverlays(false)
        assertEquals(HIDE, service.onRunTask())
        ShadowSettings.setCanDrawOverlays(true)
        setLocalTime(14)
        assertEquals(HIDE, service.onRunTask())
    }

    @Test
    fun aTickQueuedAtDestroyShowsNoOverlay() {
        startService()
        val main = shadowOf(Looper.getMainLooper())
        repeat(600) { if (main.isIdle) Thread.sleep(5) }
        assertFalse(main.isIdle)
        destroyService()
        assertFalse(waitFor(1000) { overlayWith(R.id.finishTimeLabel) != null })
    }

    @Test
    fun whiteListButtonShowsForPremiumUsersOnly() {
        val service = startService()
        assertTrue(waitFor { overlayWith(R.id.whiteListButton) != null })
        val button = overlayWith(R.id.whiteListButton)!!.findViewById<View>(R.id.whiteListButton)
        service.onRunTask()
        assertTrue(waitFor { button.visibility == View.GONE })
        flutterPrefs().edit().putBoolean("flutter.prefs_purchase_is_premium", true).commit()
        service.onRunTask()
        assertTrue(waitFor { button.visibility == View.VISIBLE })
    }

    @Test
    fun finishSoundPlaysWhenTheSlotEndsUnlessTurnedOff() {
        assertTrue(soundPlayedAtSlotEnd(soundOn = true))
        controller?.destroy()
        assertEquals(false, soundPlayedAtSlotEnd(soundOn = false))
    }

    private fun soundPlayedAtSlotEnd(soundOn: Boolean): Boolean {
        var player: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        if (!soundOn) flutterPrefs().edit().putBoolean("flutter.prefs_user_finish_sound_on", false).commit()
        setLocalTime(12, 59, 59)
        startService()
        return waitFor(2500) { player?.state == ShadowMediaPlayer.State.STARTED }
    }
}
