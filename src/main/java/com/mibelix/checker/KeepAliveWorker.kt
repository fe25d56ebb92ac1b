/*
 * Periodic WorkManager job that restarts CheckerService when it is not running. enqueue schedules
 * one uniquely named job every 15 minutes, unless the BlackOutListener guard is active, and cancel
 * removes it by the same name. Each run posts startChecker to the main looper and reports success
 * without waiting for it.
 */
package com.mibelix.checker

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import checks.PermissionsCheck
import com.mibelix.guard.BlackOutListener
import java.util.concurrent.TimeUnit

class KeepAliveWorker(val context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): Result {
        try {
            // The worker runs on a background thread, so the service or activity start is moved
            // onto the main thread.
            Handler(Looper.getMainLooper()).post {
                startChecker(context)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return Result.success()
    }

    private fun startChecker(context: Context) {
        // The permission check and the access check must both pass before anything is started.
        val permissionGranted = PermissionsCheck.hasRequiredPermission(context)
        val accessGranted = PermissionsCheck.hasRequiredAccess(context)
        val permissionsGranted = permissionGranted && accessGranted
        if (!permissionsGranted) {
            return
        }

        // Checked first, so a running service is not started a second time.
        val isRunning = CheckerService.isRunning(context)
        if (!isRunning) {
            CheckerService.start(context)
        }
    }

    companion object {
        private const val WORK_KEEP_ALIVE_NAME = "KeepAliveWork"

        fun enqueue(context: Context) {
            val isGuardActive = BlackOutListener.isSupported() && BlackOutListener.isEnabled(context)
            if (isGuardActive) {
                return
            }

            // REPLACE discards any existing schedule with this name, so each call restarts the
            // 15-minute period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_KEEP_ALIVE_NAME,
                ExistingPeriodicWorkPolicy.REPLACE,
                PeriodicWorkRequest.Builder(
                    KeepAliveWorker::class.java,
                    15,
                    TimeUnit.MINUTES,
                )
                    .build(),
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_KEEP_ALIVE_NAME)
        }
    }
}
