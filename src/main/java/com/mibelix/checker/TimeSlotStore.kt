/*
 * Loads the time slot list, stored as JSON in shared preferences, and picks the first slot whose
 * window contains a given moment.
 */
package com.mibelix.checker

import android.content.Context
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jsonMapper
import com.fasterxml.jackson.module.kotlin.kotlinModule
import java.util.Calendar

object TimeSlotStore {

    private const val SHARED_PREFERENCES_NAME = "FlutterSharedPreferences"
    private const val KEY_TIME_SLOTS = "flutter.prefs_time_slot_list"

    /**
     * The Kotlin module lets Jackson build TimeSlot through its constructor.
     */
    private val mapper = jsonMapper {
        addModule(kotlinModule())
    }

    fun loadAll(context: Context): List<TimeSlot> {
        val sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        // A missing key yields the empty-string default, so the assertion holds and an empty list
        // is returned.
        val strJson = sp.getString(KEY_TIME_SLOTS, "")!!

        return if (strJson != "") {
            mapper.readValue(strJson, object : TypeReference<List<TimeSlot>>() {})
        } else {
            listOf()
        }
    }

    /**
     * Yesterday is checked before today so that an overnight slot begun yesterday is found. For
     * example, 22:00–06:00 tested at 02:00 finishes on today's date. Within each pass, list order
     * picks the winner.
     */
    fun findFirstReady(timeSlots: List<TimeSlot>, today: Calendar = Calendar.getInstance()): TimeSlotInfo? {
        // first pass: from yesterday (look back 24h)
        val yesterday = Calendar.getInstance()
        yesterday.timeInMillis = today.timeInMillis
        yesterday.add(Calendar.HOUR, -24)

        for (timeSlot in timeSlots) {
            val timeSlotInfo = timeSlot.getInfo(yesterday, today.timeInMillis)
            if (timeSlotInfo != null) {
                return timeSlotInfo
            }
        }

        // second pass: from today
        for (timeSlot in timeSlots) {
            val timeSlotInfo = timeSlot.getInfo(today, today.timeInMillis)
            if (timeSlotInfo != null) {
                return timeSlotInfo
            }
        }

        return null
    }
}
