/*
 * Models a daily time window tied to a set of weekdays and decides whether a moment falls inside
 * it. getInfo checks the calendar's weekday and the activated flag first. It then builds start and
 * finish instants on the calendar's date. When the timestamp lies between them, it returns a
 * TimeSlotInfo that carries the finish instant. A window whose finish comes before its start is
 * treated as ending the next day.
 */
package com.mibelix.checker

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class TimeSlot(
    var id: String,
    @JsonProperty("start_hour") var startHour: Int,
    @JsonProperty("start_minute") var startMinute: Int,
    @JsonProperty("finish_hour") var finishHour: Int,
    @JsonProperty("finish_minute") var finishMinute: Int,
    var days: List<Int>,
    var activated: Boolean
) {
    private fun getFinishMillis(current: Calendar): Long {
        val finish = Calendar.getInstance()
        finish.timeInMillis = current.timeInMillis
        finish.set(Calendar.HOUR_OF_DAY, finishHour)
        finish.set(Calendar.MINUTE, finishMinute)
        finish.set(Calendar.SECOND, 0)
        finish.set(Calendar.MILLISECOND, 0)
        // An overnight window ends a day later: 22:00–06:00 on Monday's date finishes Tuesday at
        // 06:00.
        if (spansNextDay()) {
            finish.add(Calendar.HOUR, 24)
        }
        return finish.timeInMillis
    }

    private fun getStartMillis(current: Calendar): Long {
        val start = Calendar.getInstance()
        start.timeInMillis = current.timeInMillis
        start.set(Calendar.HOUR_OF_DAY, startHour)
        start.set(Calendar.MINUTE, startMinute)
        start.set(Calendar.SECOND, 0)
        start.set(Calendar.MILLISECOND, 0)
        return start.timeInMillis
    }

    /**
     * With equal hours the minutes decide. 10:30–10:15 crosses midnight, while 10:15–10:15 does
     * not and stays a zero-length window.
     */
    private fun spansNextDay(): Boolean {
        return if (startHour == finishHour) {
            finishMinute < startMinute
        } else {
            finishHour < startHour
        }
    }

    @get:JsonIgnore
    val finishTimeFormatted: String
        get() {
            // The finish is taken from today's date. For an overnight slot the date moves a day
            // forward, but only HH:mm is shown.
            val current = Calendar.getInstance()
            val finish = Date(getFinishMillis(current))
            return SimpleDateFormat("HH:mm", Locale.getDefault()).format(finish)
        }

    /**
     * The weekday and date come from calendar, not from timestamp. A caller can pass yesterday's
     * calendar with today's timestamp to test a window that began yesterday.
     */
    fun getInfo(calendar: Calendar = Calendar.getInstance(), timestamp: Long = System.currentTimeMillis()): TimeSlotInfo? {
        // check day of week
        val day = convertDayOfWeek(calendar[Calendar.DAY_OF_WEEK])
        if (!days.contains(day)) {
            return null
        }

        // check if activated
        if (!activated) {
            return null
        }

        // check time interval
        val start = getStartMillis(calendar)
        val finish = getFinishMillis(calendar)

        // Both ends are inclusive, so a timestamp exactly at start or finish matches.
        if (start <= timestamp && timestamp <= finish) {
            return TimeSlotInfo(this, finish)
        }

        return null
    }

    companion object {
        const val MONDAY = 1
        const val TUESDAY = 2
        const val WEDNESDAY = 3
        const val THURSDAY = 4
        const val FRIDAY = 5
        const val SATURDAY = 6
        const val SUNDAY = 7

        val EVERYDAY = listOf(MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY)

        /**
         * Calendar numbers Sunday 1 through Saturday 7. This maps Monday (2) to 1 and Sunday (1)
         * to 7.
         */
        fun convertDayOfWeek(javaDay: Int) = if (javaDay == Calendar.SUNDAY) SUNDAY else javaDay - 1
    }
}
