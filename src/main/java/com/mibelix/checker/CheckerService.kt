/*
 * Runs as a foreground overlay service that decides, on each run of its periodic task, whether to
 * show the blocking overlay built from activity_checker. Each onRunTask first needs overlay
 * permission and then reloads the stored time slots. With no ready slot it hides. Otherwise it
 * refreshes the finish-time label and the premium-only whitelist button on the UI thread, and
 * checkForegroundPackage picks SHOW or HIDE from the foreground app, the call state and the
 * whitelists. Only the phone listener writes callState; it is started in onInflateLayout and
 * stopped in onDestroy. The companion starts, stops and probes the service for other components.
 */
package com.mibelix.checker

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.NotificationCompat
import app.overlay.OverlayService
import app.overlay.Visibility
import app.packages.WhiteListUtil
import com.mibelix.MainActivity
import com.mibelix.MyApplication
import com.mibelix.guard.BlackOutListener
import com.mibelix.toast.OverlayActivity
import com.mibelix.R
import permission.OverlayPermission

class CheckerService : OverlayService() {
    override val interval: Long = 500
    override val requestCode: Int = 1992200

    override val layoutRes: Int = R.layout.activity_checker

    /**
     * Latest state reported by the phone listener; it starts idle, so until a callback arrives no
     * call is assumed.
     */
    private var callState = TelephonyManager.CALL_STATE_IDLE
    /**
     * Slot found ready on the previous run, or null when there was none; updateTimeSlotInfo
     * compares it with the new result to detect a slot change.
     */
    private var timeSlotInfo: TimeSlotInfo? = null
    private var soundPlayer: SoundPlayer? = null

    private var finishTimeLabel: TextView? = null
    private var whiteListButton: LinearLayout? = null

    /**
     * Chosen once, on first use: API 31 and later get the TelephonyCallback-based listener, older
     * releases the PhoneStateListener one, and both write each reported state into callState.
     */
    private val phoneListener: PhoneListener by lazy {
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> CurrentPhoneListener { callState = it }
            else -> LegacyPhoneListener { callState = it }
        }
    }

    override fun onInflateLayout(rootView: View) {
        soundPlayer = SoundPlayer(context = this)

        finishTimeLabel = rootView.findViewById<TextView>(R.id.finishTimeLabel)

        rootView.findViewById<LinearLayout>(R.id.defaultPhoneButton).setOnClickListener {
            CheckerUtil.showDefaultCaller(this)
        }

        // Kept in a field because toggleWhiteListButton changes its visibility on every run; if
        // the layout lacks this view the field stays null and those updates do nothing.
        whiteListButton = rootView.findViewById<LinearLayout>(R.id.whiteListButton)?.apply {
            setOnClickListener { CheckerUtil.showWhiteList(this@CheckerService) }
        }

        // Registered once the layout exists; the matching unregister happens in onDestroy.
        listenForCalls()
    }

    override fun onRunTask(): Visibility {
        // Only run when overlay permission is enabled
        if (!OverlayPermission.isPermissionEnabled(this)) {
            return Visibility.HIDE
        }

        // Must run before the null check below, because it also plays the sound when the slot
        // changed; for example, going from slot A to no slot still plays it if A allows it, and
        // then the overlay hides.
        updateTimeSlotInfo()

        val isTimeSlotActive = timeSlotInfo != null
        if (!isTimeSlotActive) {
            return Visibility.HIDE
        }

        // Update overlay specific data
        runOnUi {
            // View changes are posted through runOnUi, while the visibility decision below is
            // computed and returned directly.
            updateFinishText()
            toggleWhiteListButton()
        }

        return checkForegroundPackage()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopListenCalls()
    }

    /**
     * The channel ID has to match the one passed to the notification builder in
     * createNotification.
     */
    override fun createNotificationChannel(): NotificationChannel {
        return NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            .apply { description = CHANNEL_DESCRIPTION }
    }

    override fun createNotification(): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // SINGLE_TOP reuses MainActivity when it is already on top instead of stacking a new copy.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(R.string.notification_body))
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(false)
            .setOngoing(true)
            .setPriority(Notification.PRIORITY_HIGH)
            .setSmallIcon(R.drawable.ic_splash)
            .setContentIntent(pendingIntent)
            .build().also {
                // FLAG_NO_CLEAR is added on top of setOngoing, so clearing all notifications
                // leaves this one in place.
                it.flags = it.flags or Notification.FLAG_NO_CLEAR
            }
    }

    override fun provideForegroundServiceType(): Int {
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
    }

    /**
     * Example: during a call, a premium user gets HIDE at once. When the phone is idle, a dialer
     * in front gives HIDE. An app that is neither excepted nor whitelisted gives SHOW while
     * whiteListIsActive() is false, and HIDE while it is true. A null foreground package matches
     * neither list, so it follows the same last two cases.
     */
    private fun checkForegroundPackage(): Visibility {
        // Premium users keep the overlay hidden while a call is going on
        if (callState != TelephonyManager.CALL_STATE_IDLE && CheckerUtil.isPremiumUser(this)) {
            return Visibility.HIDE
        }

        val exceptedPackages = getExceptedPackages()
        val whiteList = WhiteListUtil.loadWhiteList(this)
        val foregroundPackage = CheckerUtil.getForegroundPackage(this)

        return when {
            foregroundPackage in exceptedPackages -> Visibility.HIDE
            foregroundPackage in whiteList -> Visibility.HIDE
            !whiteListIsActive() -> Visibility.SHOW
            else -> Visibility.HIDE
        }
    }

    /**
     * Phone packages and other packages which must not be blocked
     */
    private fun getExceptedPackages(): List<String> {
        val list = ArrayList<String>()
        list.addAll(CheckerUtil.getCallerPackages(this))
        // A fixed package added after the dialer packages; duplicates would be harmless because
        // the list is only used for membership checks.
        list.add("com.google.android.photopicker")
        return list
    }

    private fun listenForCalls() {
        phoneListener.startListen(this)
    }

    private fun stopListenCalls() {
        phoneListener.stopListen(this)
    }

    private fun toggleWhiteListButton() {
        val isPremium = CheckerUtil.isPremiumUser(this)
        if (isPremium) {
            whiteListButton?.visibility = View.VISIBLE
        } else {
            whiteListButton?.visibility = View.GONE
        }
    }

    private fun updateFinishText() {
        // With no slot, or a slot without timeSlot, the label keeps its previous text.
        timeSlotInfo?.timeSlot?.let { slot ->
            val finishTime = slot.finishTimeFormatted
            // time_slot_label is a format string that takes the formatted finish time as its
            // argument.
            val finishText = String.format(getString(R.string.time_slot_label), finishTime)
            finishTimeLabel?.text = finishText
        }
    }

    /**
     * Reloads every slot on each run and keeps the first ready one. The sound plays only when the
     * previous slot differs from the new result by equals (another slot or null) and that previous
     * slot allows it. Going from null to a slot plays nothing, because the let block is skipped.
     */
    private fun updateTimeSlotInfo() {
        val timeSlots = TimeSlotStore.loadAll(this)
        val newTimeSlotInfo = TimeSlotStore.findFirstReady(timeSlots)

        timeSlotInfo?.let {
            val slotChanged = it != newTimeSlotInfo
            if (slotChanged && it.canPlaySound()) {
                soundPlayer?.play()
            }
        }

        timeSlotInfo = newTimeSlotInfo
    }

    private fun whiteListIsActive(): Boolean {
        // The whitelist state is held by the MyApplication instance, not by this service.
        return (application as MyApplication).isInWhiteList()
    }

    companion object {
        const val CHANNEL_ID = "blackout_checker"
        const val CHANNEL_NAME = "Foreground Checker Notification"
        const val CHANNEL_DESCRIPTION = "A channel for checking if a BlackOut time slot should be activated"

        /**
         * Called only on API 26 and later. Below API 35 it uses startForegroundService, which
         * obliges the started service to call startForeground within a system deadline.
         */
        private fun startInForeground(context: Context, intent: Intent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                // From Android 15 on, start through the overlay activity instead
                startOverlayActivity(context)
                return
            }

            context.startForegroundService(intent)
        }

        private fun startOverlayActivity(context: Context) {
            // NEW_TASK is needed because the caller's context may not be an activity; NO_ANIMATION
            // suppresses the launch transition.
            val intent = Intent(context, OverlayActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            }

            context.startActivity(intent)
        }

        /**
         * Does nothing when the BlackOutListener guard is supported and enabled, or when overlay
         * permission is missing. Otherwise the service is started in the way the platform version
         * allows.
         */
        fun start(context: Context) {
            val isGuardActive = BlackOutListener.isSupported() && BlackOutListener.isEnabled(context)
            if (isGuardActive) {
                return
            }

            val hasOverlayPermission = Settings.canDrawOverlays(context)
            if (!hasOverlayPermission) {
                Log.e("OverlayToast", "Missing overlay permission: cannot show overlay")
                return
            }

            Log.d("OverlayToast", "Overlay and support checks complete, starting CheckerService...")

            // Start service
            val intent = Intent(context, CheckerService::class.java)
            // startForegroundService exists only from API 26, so older releases use a plain
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startInForeground(context, intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, CheckerService::class.java))
        }

        /**
         * Returns false for a null context or a missing ActivityManager, and otherwise scans the
         * running services for this class name. On newer platforms getRunningServices lists only
         * the caller's own services, which is all this check looks for.
         */
        fun isRunning(context: Context?): Boolean {
            val activityManager = context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
            val runningServices =
                activityManager.getRunningServices(Integer.MAX_VALUE)

            if (runningServices != null && runningServices.isEmpty()) {
                return false
            }

            for (service in runningServices) {
                if (service.service.className == CheckerService::class.java.name) {
                    return true
                }
            }
            return false
        }
    }
}
