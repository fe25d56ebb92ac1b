/*
 * Tracks whether a WhiteListActivity is in the foreground by registering itself for activity
 * lifecycle callbacks in onCreate; resume sets the flag, pause clears it, isInWhiteList reads it,
 * and the other callbacks do nothing.
 */
package com.mibelix

import io.flutter.app.FlutterApplication
import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.mibelix.white_list.WhiteListActivity

class MyApplication : FlutterApplication(), Application.ActivityLifecycleCallbacks {

    private var inWhiteList = false

    fun isInWhiteList() = inWhiteList
    override fun onCreate() {
        super.onCreate()

        registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        if (activity is WhiteListActivity)
            inWhiteList = true
    }

    /**
     * Cleared on pause rather than stop, so the flag turns false as soon as that activity leaves
     * the foreground, even while still visible.
     */
    override fun onActivityPaused(activity: Activity) {
        if (activity is WhiteListActivity)
            inWhiteList = false
    }

    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
