/*
 * Re-evaluates the stored time slots on screen, unlock, minute-tick and slot-change events. Each
 * pass first sets the notification interruption filter from whether a slot is active, when the
 * user has enabled silent mode. With legacy mode off, it then makes sure CheckerService is
 * running. With legacy mode on, it starts a FocusSession for the active slot instead. The session
 * is built lazily, its callbacks drive the same silent-mode toggles, and it is stopped when the
 * service is destroyed.
 */
package com.mibelix.guard

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.mibelix.checker.CheckerService
import com.mibelix.checker.TimeSlotStore
import app.focus.FocusSession
import util.Debounce

class BlackOutListener : GuardNotificationListener() {

    /**
     * Built with a 30 000 ms interval and consulted only by ensureCheckerService.
     */
    private val debounce = Debounce(1000 * 30L)

    override fun onAction(action: String) {
        Log.d(TAG, "Action: $action")

        when (action) {
            // Any other action is ignored.
            Intent.ACTION_SCREEN_ON,
            Intent.ACTION_SCREEN_OFF,
            Intent.ACTION_USER_PRESENT,
            Intent.ACTION_TIME_TICK,
            GuardNotificationListener.ACTION_TIME_SLOTS_CHANGED -> evaluateState()
        }
    }

    /**
     * Built on first use, from the service itself as context.
     */
    private val focusSession: FocusSession by lazy { createFocusSession(this) }

    /**
     * Silent mode follows the current slot on every event in both modes. Only after that does the
     * mode choose between CheckerService and a FocusSession.
     */
    private fun evaluateState() {
        val timeSlots = TimeSlotStore.loadAll(this)
        val timeSlotInfo = TimeSlotStore.findFirstReady(timeSlots)

        if (timeSlotInfo != null) {
            enableSilentMode()
        } else {
            disableSilentMode()
        }

        // With legacy mode off, evaluation ends here and no FocusSession is started.
        if (!isLegacyModeOn(this)) {
            ensureCheckerService()
            return
        }

        // A running session is left alone even when no slot is active any more; silent mode was
        // already switched above.
        if (focusSession.isSessionActive()) {
            Log.d(TAG, "Legacy mode is ON, FocusSession is already active")
            return
        }

        if (timeSlotInfo != null) {
            Log.d(TAG, "Legacy mode is ON, activating FocusSession")
            focusSession.startSession(timeSlotInfo)
        }
    }

    private fun ensureCheckerService() {
        // ACTION_TIME_TICK arrives every minute, so the debounce limits how often the running
        // check and start are attempted.
        if (!debounce.shouldFire()) {
            return
        }

        if (!CheckerService.isRunning(this)) {
            Log.d(TAG, "Starting CheckerService")
            CheckerService.start(this)
            return
        }

        Log.d(TAG, "CheckerService is already running")
    }

    override fun onDestroy() {
        super.onDestroy()

        // Reading focusSession here builds it if it was never used.
        if (focusSession.isSessionActive()) {
            Log.d(TAG, "Deactivating FocusSession")
            focusSession.stopSession()
        }
    }

    private fun enableSilentMode() {
        Log.d(TAG, "Checking start for silent mode...")

        // Does nothing unless the user turned silent mode on. The filter is requested only when it
        // differs from the current one.
        if (!isSilentModeOn()) {
            return
        }

        if (currentInterruptionFilter != INTERRUPTION_FILTER_NONE) {
            requestInterruptionFilter(INTERRUPTION_FILTER_NONE)
        }
    }

    private fun disableSilentMode() {
        Log.d(TAG, "Checking stop for silent mode...")

        // Same rule as enableSilentMode: it needs the user's silent-mode preference and only
        // requests the filter when it has to change.
        if (!isSilentModeOn()) {
            return
        }

        if (currentInterruptionFilter != INTERRUPTION_FILTER_ALL) {
            requestInterruptionFilter(INTERRUPTION_FILTER_ALL)
        }
    }

    companion object {
        private const val TAG = "BlackOutListener"

        /**
         * Above Android 13 with legacy mode on, this listener takes over from CheckerService.
         */
        fun isSupported(): Boolean = isAboveAndroid13()

        /**
         * Depends only on the legacy-mode preference, not on the SDK version.
         */
        fun isEnabled(context: Context?): Boolean = isLegacyModeOn(context)

        fun isAboveAndroid13(): Boolean {
            // Strictly greater, so Android 13 itself returns false.
            return Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU
        }

        fun isLegacyModeOn(context: Context?): Boolean {
            if (context == null) {
                return false
            }

            val preferences = context.getSharedPreferences(
                GuardNotificationListener.SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE
            )

            // An absent preference counts as off.
            return preferences.getBoolean(GuardNotificationListener.USER_LEGACY_MODE, false)
        }

        /**
         * Routes FocusSession's start and stop callbacks to the silent-mode toggles on this
         * listener.
         */
        private fun createFocusSession(context: BlackOutListener): FocusSession {
            return FocusSession(
                context,
                { onGuardStart(context) },
                { onGuardStop(context) }
            )
        }

        private fun onGuardStart(context: BlackOutListener) {
            context.enableSilentMode()
        }

        private fun onGuardStop(context: BlackOutListener) {
            context.disableSilentMode()
        }
    }
}
