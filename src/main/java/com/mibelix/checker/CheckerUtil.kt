/*
 * Groups the helper calls CheckerService relies on: discovering dialer packages, reading the
 * foreground package through UsageEventsCheck, launching the dialer and whitelist screens, and
 * reading two boolean flags from shared preferences. Both flags are read fresh on each call, so
 * changes written elsewhere take effect on the service's next run.
 */
package com.mibelix.checker

import android.content.Context
import android.content.Intent
import com.mibelix.white_list.WhiteListActivity

object CheckerUtil {
    /**
     * Lookup installed activities with Intent(ACTION_DIAL)
     * It returns the actual installed packages that present a phone caller
     */
    fun getCallerPackages(context: Context): List<String> {
        val list = mutableListOf<String>()

        val intent = Intent(Intent.ACTION_DIAL)
        context.packageManager
            .queryIntentActivities(intent, 0)
            .forEach {
                val packageName = it.activityInfo.packageName

                // Several dialer activities can share one package, so repeats are skipped and the
                // list keeps the order of the query.
                if (packageName != null && !list.contains(packageName)) {
                    list.add(packageName)
                }
            }

        return list
    }

    fun getForegroundPackage(context: Context): String? {
        return UsageEventsCheck.getForegroundPackage(context)
    }

    /**
     * Show the phone dialer
     */
    fun showDefaultCaller(context: Context) {
        try {
            val intent = Intent(Intent.ACTION_DIAL)
            // NEW_TASK is needed because callers pass the service, not an activity, as the
            // context.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            context.startActivity(intent)
        } catch (e: Exception) {
            // A device with no ACTION_DIAL handler throws when the activity starts, and the
            // exception is caught here, so the overlay button just does nothing.
            e.printStackTrace()
        }
    }

    fun showWhiteList(context: Context) {
        val intent = Intent(context, WhiteListActivity::class.java)
        // Started from the service as well, hence NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        context.startActivity(intent)
    }

    /**
     * Check if user prefs to play finish time sound is turned on
     */
    fun isFinishSoundOn(context: Context): Boolean {
        val prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        // Defaults to on, so the sound plays until the user turns it off.
        return prefs.getBoolean(KEY_FINISH_SOUND_ON, true)
    }

    fun isPremiumUser(context: Context): Boolean {
        val prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        // A missing key counts as not premium.
        return prefs.getBoolean(KEY_PURCHASE_IS_PREMIUM, false)
    }

    /**
     * These are the file and the "flutter."-prefixed keys used by Flutter's shared_preferences
     * plugin, so values written on that side are read here.
     */
    private const val SHARED_PREFERENCES_NAME = "FlutterSharedPreferences"

    private const val KEY_FINISH_SOUND_ON = "flutter.prefs_user_finish_sound_on"
    private const val KEY_PURCHASE_IS_PREMIUM = "flutter.prefs_purchase_is_premium"
}
