/*
 * Returns the package whose activity resumed most recently in the last hour of usage events, or
 * null when no resume was recorded.
 */
package com.mibelix.checker

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context

object UsageEventsCheck {
    fun getForegroundPackage(context: Context): String? {
        val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val end = System.currentTimeMillis()
        val start = end - 3_600_000 // 1 hour window
        val events = usageStatsManager.queryEvents(start, end)
        // A single Event object is refilled by each getNextEvent call.
        val ev = UsageEvents.Event()
        var lastResumePackage: String? = null

        // Events are read in order, so each later ACTIVITY_RESUMED overwrites the earlier one and
        // the last wins.
        while (events.hasNextEvent()) {
            events.getNextEvent(ev)
            if (ev.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                lastResumePackage = ev.packageName
            }
        }

        return lastResumePackage
    }
}
