/*
 * A base notification listener that routes system broadcasts and time slot preference changes into
 * one onAction callback for subclasses. Both sources are attached in onListenerConnected and
 * detached in onDestroy. A change to the slot list key arrives as ACTION_TIME_SLOTS_CHANGED, while
 * broadcasts pass their own intent action. It also exposes the user's silent-mode preference.
 */
package com.mibelix.guard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.service.notification.NotificationListenerService

abstract class GuardNotificationListener : NotificationListenerService() {
    abstract fun onAction(action: String)

    private val actionReceiver = ActionReceiver()
    /**
     * Set once the receiver is registered, so onDestroy unregisters it only after a connection.
     */
    private var receiverRegistered = false

    private val preferences: SharedPreferences by lazy {
        getSharedPreferences(
            SHARED_PREFERENCES_NAME,
            MODE_PRIVATE
        )
    }

    /**
     * Kept in a field because SharedPreferences holds change listeners weakly, and an inline
     * lambda could be collected.
     */
    private val preferenceListener =
        SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences: SharedPreferences?, key: String? ->
            when (key) {
                // Changes to any other key are ignored.
                KEY_TIME_SLOTS -> {
                    onAction(ACTION_TIME_SLOTS_CHANGED)
                }
            }
        }

    inner class ActionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // An intent without an action is dropped.
            val action = intent?.action ?: return
            onAction(action)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener)

        // The receiver is registered only once the listener has connected.
        if (receiverRegistered) unregisterReceiver(actionReceiver)
    }

    override fun onListenerConnected() {
        super.onListenerConnected()

        // Register a listener for time slot list changes
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener)

        // Register the broadcast receiver for the necessary events
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_USER_PRESENT)
        // ACTION_TIME_TICK is delivered once a minute, and only to receivers registered at
        // runtime.
        filter.addAction(Intent.ACTION_TIME_TICK)

        // From Android 13, runtime receivers must state an export flag explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, filter, RECEIVER_EXPORTED)
        } else {
            registerReceiver(actionReceiver, filter)
        }
        receiverRegistered = true
    }

    fun isSilentModeOn(): Boolean {
        return preferences.getBoolean(USER_SILENT_MODE, false)
    }

    companion object {
        const val SHARED_PREFERENCES_NAME = "FlutterSharedPreferences"
        /**
         * Must match the store's preference file and key for slot edits to trigger
         * ACTION_TIME_SLOTS_CHANGED.
         */
        const val KEY_TIME_SLOTS = "flutter.prefs_time_slot_list"
        const val ACTION_TIME_SLOTS_CHANGED = "com.mibelix.checker.ACTION_TIME_SLOTS_CHANGED"
        const val USER_SILENT_MODE = "flutter.prefs_user_silent_mode_on"
        const val USER_LEGACY_MODE = "flutter.prefs_user_legacy_mode_on"
    }
}
