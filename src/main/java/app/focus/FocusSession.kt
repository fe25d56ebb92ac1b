package app.focus

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.TelephonyManager
import com.mibelix.MyApplication
import com.mibelix.R
import com.mibelix.checker.CheckerUtil
import com.mibelix.checker.CurrentPhoneListener
import com.mibelix.checker.LegacyPhoneListener
import com.mibelix.checker.PhoneListener
import com.mibelix.checker.TimeSlotInfo
import permission.OverlayPermission
import app.packages.WhiteListUtil
import java.util.Timer
import java.util.TimerTask

/**
 * Управляет одной фокус-сессией (таймер, оверлей, слушатель звонков).
 */
class FocusSession(
    private val context: Context,
    var onStart: (() -> Unit)? = null,
    var onStop: (() -> Unit)? = null
) {
    private var timeSlot: TimeSlotInfo? = null
    /**
     * No call is assumed until a listener reports a state.
     */
    private var phoneState: Int = TelephonyManager.CALL_STATE_IDLE
    private var timer: Timer? = null

    // RU: Оверлей с кнопками и текстом
    // EN: Overlay with buttons and message
    private val overlay: OverlayView by lazy {
        OverlayView(
            context = context,
            callbacks = OverlayView.Callbacks(
                onClickCall = { openDialer() },
                onClickWhiteList = { CheckerUtil.showWhiteList(context) }
            )
        )
    }

    // RU: Звук окончания сессии
    // EN: Finish sound player
    private val soundPlayer: SoundPlayer by lazy { SoundPlayer(context) }

    // RU: Слушатель состояния звонков
    // EN: Phone state listener
    private val phoneListener: PhoneListener by lazy { createPhoneListener() }

    fun startSession(slot: TimeSlotInfo) {
        timeSlot = slot
        // The first check runs on the caller's thread before the timer exists, so the message is
        // set before the overlay is shown.
        checkSession()

        // Ticks every 500 ms on the Timer's own thread, first tick at once, so checkSession runs
        // off the main thread; OverlayView posts each view change to the main looper.
        timer = Timer().apply {
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    checkSession()
                }
            }, 0, 500)
        }

        overlay.showOverlay()
        phoneListener.startListen(context)
        onStart?.invoke()
    }

    // RU: Остановить сессию и очистить состояние
    // EN: Stop session and reset state
    // Synchronized with checkSession, so a tick that is running finishes before the session ends.
    @Synchronized
    fun stopSession() {
        // purge only drops cancelled tasks; a cancelled Timer cannot be rescheduled, so
        // startSession always builds a new one.
        timer?.cancel()
        timer?.purge()
        timeSlot = null

        overlay.hideOverlay()
        phoneListener.stopListen(context)
        onStop?.invoke()
    }

    fun isSessionActive() = timeSlot != null

    @Synchronized
    private fun checkSession() {
        val slot = timeSlot
        if (slot == null) {
            // A check that finds no slot ends the session; stopSession has no guard, so onStop
            // runs on each such call.
            stopSession()
            return
        }

        if (isSessionFinished(slot)) {
            if (slot.canPlaySound()) {
                soundPlayer.playFinishSound()
            }
            stopSession()
            return
        }

        updateOverlayText(slot)
        refreshOverlay()
    }

    private fun isSessionFinished(slot: TimeSlotInfo): Boolean {
        // Inclusive check: the session ends on the first tick at or after finishMillis, so up to
        // 500 ms late.
        return System.currentTimeMillis() >= slot.finishMillis
    }

    private fun isWhiteListOpen(): Boolean {
        return (context.applicationContext as MyApplication).isInWhiteList()
    }

    private fun createPhoneListener(): PhoneListener {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            CurrentPhoneListener { state -> updateCallState(state) }
        } else {
            LegacyPhoneListener { state -> updateLegacyCallState(state) }
        }
    }

    private fun updateCallState(state: Int) {
        phoneState = state
    }

    @Suppress("DEPRECATION")
    private fun updateLegacyCallState(state: Int) {
        phoneState = state
    }

    private fun refreshOverlay() {
        // Without overlay permission the view is removed rather than added.
        if (!OverlayPermission.isPermissionEnabled(context)) {
            overlay.hideOverlay()
            return
        }

        // RU: Во время звонка (входящего или активного) premium-пользователи не видят наложения
        // EN: While a call is ringing or active — keep overlay hidden for premium users
        if (phoneState != TelephonyManager.CALL_STATE_IDLE && CheckerUtil.isPremiumUser(context)) {
            overlay.hideOverlay()
            return
        }

        val whiteList = WhiteListUtil.loadWhiteList(context)
        val foregroundPackage = CheckerUtil.getForegroundPackage(context)
        val exceptedPackages = getExceptedPackages()

        // Hidden while an excepted package or a saved whitelist entry is in front, or while the
        // white-list screen is open; otherwise shown again on every tick.
        if (foregroundPackage in exceptedPackages ||
            foregroundPackage in whiteList ||
            isWhiteListOpen()
        ) {
            overlay.hideOverlay()
        } else {
            overlay.showOverlay()
        }
    }

    private fun getExceptedPackages(): List<String> {
        val list = mutableListOf<String>()
        list.addAll(CheckerUtil.getCallerPackages(context))

        // RU: Системный пикер фото
        // EN: Android system photo picker
        list.add("com.google.android.photopicker")
        return list
    }

    private fun updateOverlayText(slot: TimeSlotInfo) {
        val template = context.getString(R.string.finish_time_format)
        val message = String.format(template, slot.timeSlot.finishTimeFormatted)
        overlay.setMessage(message)

        // RU: Показываем кнопку белого списка только для premium
        // EN: Show whitelist button only for premium users
        if (CheckerUtil.isPremiumUser(context)) {
            overlay.setWhitelistVisible(true)
        } else {
            overlay.setWhitelistVisible(false)
        }
    }

    @SuppressLint("MissingPermission")
    private fun openDialer() {
        try {
            val intent = Intent(Intent.ACTION_DIAL).apply {
                // Needed because the context may not be an Activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
