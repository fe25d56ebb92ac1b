package com.mibelix.guard

import android.Manifest
import android.app.NotificationManager.INTERRUPTION_FILTER_ALL
import android.app.NotificationManager.INTERRUPTION_FILTER_NONE
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import app.focus.FocusSession
import com.mibelix.AppTest
import com.mibelix.R
import com.mibelix.WHITE_LIST_PREFIX
import com.mibelix.checker.TimeSlotStore
import com.mibelix.idleMain
import com.mibelix.installDialer
import com.mibelix.overlayWith
import com.mibelix.putInFront
import com.mibelix.registerFinishSound
import com.mibelix.startedActivity
import com.mibelix.toast.OverlayActivity
import com.mibelix.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class BlackOutListenerTest : AppTest() {
    private var controller: ServiceController<BlackOutListener>? = null

    /** Creates the listener and connects it, as Android does once notification access is granted. */
    private fun connect(): BlackOutListener =
        Robolectric.buildService(BlackOutListener::class.java).create().also { controller = it }.get().also { it.onListenerConnected() }

    private fun event(action: String = Intent.ACTION_TIME_TICK) {
        app.sendBroadcast(Intent(action))
        idleMain()
    }

    private fun setMode(key: String, on: Boolean) = flutterPrefs().edit().putBoolean("flutter.prefs_user_${key}_mode_on", on).commit()

    private fun message() = overlayWith(R.id.messageText)?.findViewById<TextView>(R.id.messageText)?.text?.toString()

    @Before
    fun allowOverlay() {
        registerFinishSound()
        ShadowSettings.setCanDrawOverlays(true)
        setLocalTime(12)
    }

    @After
    fun destroyListener() {
        controller?.destroy()
        controller = null
    }

    @Test
    fun silentModeTurnsDoNotDisturbOnInsideASlotAndOffOutside() {
        setMode("silent", true)
        saveSlots(slotJson(11, 13))
        val listener = connect()
        event(Intent.ACTION_SCREEN_ON)
        assertEquals(INTERRUPTION_FILTER_NONE, listener.currentInterruptionFilter)
        setLocalTime(14)
        event()
        assertEquals(INTERRUPTION_FILTER_ALL, listener.currentInterruptionFilter)

        saveSlots(slotJson(13, 15))
        assertEquals(INTERRUPTION_FILTER_NONE, listener.currentInterruptionFilter)

        setMode("silent", false)
        saveSlots()
        assertEquals(INTERRUPTION_FILTER_NONE, listener.currentInterruptionFilter)
    }

    @Test
    fun withoutLegacyModeAnEventStartsTheCheckerAtMostOnceIn30Seconds() {
        connect()
        event()
        assertEquals(OverlayActivity::class.java.name, startedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(29_999))
        event(Intent.ACTION_USER_PRESENT)
        assertNull(startedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        event(Intent.ACTION_SCREEN_OFF)
        assertEquals(OverlayActivity::class.java.name, startedActivity())
    }

    @Test
    fun withLegacyModeAFocusSessionShowsTheOverlayDuringTheSlot() {
        setMode("legacy", true)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        installDialer("com.dialer")
        flutterPrefs().edit().putString("flutter.prefs_white_list_packages", "$WHITE_LIST_PREFIX![\"com.white\"]").commit()
        saveSlots(slotJson(11, 13))
        connect()
        event()
        assertNull(startedActivity())
        assertTrue(waitFor { message() == "Focus time until 13:00" })
        val overlay = overlayWith(R.id.messageText)!!
        val whitelistButton = overlay.findViewById<View>(R.id.whitelistButton)
        assertTrue(waitFor { whitelistButton.visibility == View.GONE })
        flutterPrefs().edit().putBoolean("flutter.prefs_purchase_is_premium", true).commit()
        assertTrue(waitFor { whitelistButton.visibility == View.VISIBLE })
        overlay.findViewById<View>(R.id.callButton).performClick()
        assertEquals(Intent.ACTION_DIAL, startedActivity())

        for (hiding in listOf("com.dialer", "com.white")) {
            putInFront(hiding)
            assertTrue(hiding, waitFor { message() == null })
            putInFront("com.other")
            assertTrue(waitFor { message() != null })
        }
        ShadowSettings.setCanDrawOverlays(false)
        assertTrue(waitFor { message() == null })
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(waitFor { message() != null })
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING)
        assertTrue(waitFor { message() == null })
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        assertTrue(waitFor { message() != null })

        destroyListener()
        assertTrue(waitFor { message() == null })
    }

    @Test
    fun aTickPastTheSlotCheckShowsNoOverlayOnceTheSessionStops() {
        val blockOnce = AtomicBoolean(false)
        val entered = CountDownLatch(1)
        val release = CountDownLatch(1)
        val context = object : ContextWrapper(app) {
            override fun getSystemService(name: String): Any? {
                if (name == USAGE_STATS_SERVICE && Looper.myLooper() != Looper.getMainLooper() && blockOnce.getAndSet(false)) {
                    entered.countDown()
                    release.await(1, TimeUnit.SECONDS)
                }
                return super.getSystemService(name)
            }
        }
        saveSlots(slotJson(11, 13))
        val session = FocusSession(context)
        session.startSession(TimeSlotStore.findFirstReady(TimeSlotStore.loadAll(app))!!)
        assertTrue(waitFor { message() != null })
        blockOnce.set(true)
        assertTrue(entered.await(2, TimeUnit.SECONDS))
        session.stopSession()
        assertTrue(waitFor { message() == null })
        release.countDown()
        assertFalse(waitFor(500) { message() != null })
    }

    @Test
    fun focusSessionEndsAtTheFinishWithTheSoundUnlessTurnedOff() {
        setMode("legacy", true)
        saveSlots(slotJson(11, 13))
        for (soundOn in listOf(true, false)) {
            flutterPrefs().edit().putBoolean("flutter.prefs_user_finish_sound_on", soundOn).commit()
            var player: ShadowMediaPlayer? = null
            ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
            setLocalTime(12, 59, 59)
            connect()
            event()
            assertTrue(waitFor { message() != null })
            assertTrue(waitFor { message() == null })
            assertEquals(soundOn, waitFor(1000) { player?.state == ShadowMediaPlayer.State.STARTED })
            destroyListener()
        }
    }
}
