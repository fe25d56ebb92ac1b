/*
 * Exposes two methods to React Native JavaScript: one passes a start and end window to
 * Scheduler.scheduleJob, the other starts LockService with an end time in milliseconds.
 */
package com.mibelix

import android.content.Context
import android.content.Intent

import com.mibelix.tasks.Scheduler
import com.mibelix.tasks.TaskConstants
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class PeriodicTask (var reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        // JavaScript finds this module under this name.
        return "PeriodicTask"
    }

    @ReactMethod
    fun scheduleCheckerTask(windowStart: Int, windowEnd: Int){
        Scheduler.scheduleJob(reactContext as Context, windowStart, windowEnd);
    }

    @ReactMethod
    fun startLockService(endMilliseconds: Double) {
        val lockService = Intent(reactContext as Context, LockService::class.java)
        // The Double overload of putExtra stores a double extra, so it has to be read back as a
        // double.
        lockService.putExtra(TaskConstants.EXTRA_MILLISECONDS,  endMilliseconds);
        reactContext.startService(lockService)
    }
}
