package com.mibelix.checker

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

class TimeSlotRulesTest {
    // 2026-12-14 is a Monday.
    private fun at(day: Int, hour: Int, minute: Int = 0, second: Int = 0) =
        Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 13 + day, hour, minute, second); set(Calendar.MILLISECOND, 0) }

    private fun slot(start: Int, finish: Int, days: List<Int>, activated: Boolean = true, id: String = "s") =
        TimeSlot(id, start, 0, finish, 0, days, activated)

    private fun ready(slot: TimeSlot, time: Calendar) = TimeSlotStore.findFirstReady(listOf(slot), time) != null

    @Test
    fun daySlotIncludesBothEndsOnItsListedDaysOnly() {
        val day = slot(9, 17, listOf(TimeSlot.MONDAY))
        assertTrue(ready(day, at(TimeSlot.MONDAY, 9)))
        assertTrue(ready(day, at(TimeSlot.MONDAY, 17)))
        assertFalse(ready(day, at(TimeSlot.MONDAY, 17, 0, 1)))
        assertFalse(ready(day, at(TimeSlot.MONDAY, 8, 59)))
        assertFalse(ready(day, at(TimeSlot.TUESDAY, 12)))
        assertFalse(ready(slot(9, 17, listOf(TimeSlot.MONDAY), activated = false), at(TimeSlot.MONDAY, 12)))
    }

    @Test
    fun overnightSlotRunsIntoTheNextDayFromItsListedDay() {
        val night = slot(22, 6, listOf(TimeSlot.SUNDAY))
        assertTrue(ready(night, at(TimeSlot.SUNDAY, 23)))
        assertTrue(ready(night, at(TimeSlot.MONDAY + 7, 1)))
        assertTrue(ready(night, at(TimeSlot.MONDAY + 7, 6)))
        assertFalse(ready(night, at(TimeSlot.MONDAY + 7, 6, 1)))
        assertFalse(ready(night, at(TimeSlot.SUNDAY, 1)))
        assertFalse(ready(night, at(TimeSlot.MONDAY + 7, 23)))
    }

    @Test
    fun firstReadySlotFinishesAtItsOwnFinish() {
        val info = TimeSlotStore.findFirstReady(listOf(slot(9, 10, TimeSlot.EVERYDAY, id = "a"), slot(11, 13, TimeSlot.EVERYDAY, id = "b")), at(3, 12))!!
        assertEquals("b", info.timeSlot.id)
        assertEquals(at(3, 13).timeInMillis, info.finishMillis)
        assertNull(TimeSlotStore.findFirstReady(emptyList(), at(3, 12)))
    }

    @Test
    fun soundMayPlayOnlyWithinFiveSecondsAfterTheFinish() {
        val info = TimeSlotInfo(slot(9, 10, TimeSlot.EVERYDAY), 1_000_000)
        assertFalse(info.canPlaySound(999_999))
        assertTrue(info.canPlaySound(1_000_000))
        assertTrue(info.canPlaySound(1_005_000))
        assertFalse(info.canPlaySound(1_005_001))
    }
}
