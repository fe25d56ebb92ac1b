/*
 * Pairs a matched slot with its finish instant and decides whether a sound may play just after
 * that instant.
 */
package com.mibelix.checker

class TimeSlotInfo(
    var timeSlot: TimeSlot,
    var finishMillis: Long
) {
    fun canPlaySound(
        currentTimeMillis: Long = System.currentTimeMillis()
    ): Boolean {
        // Sound is allowed only from finishMillis to 5000 ms after it: with finish 10_000, any
        // time from 10_000 to 15_000.
        if (currentTimeMillis < finishMillis) {
            return false
        }
        if (currentTimeMillis - finishMillis > 5000) {
            return false
        }
        return true
    }

    /**
     * Only the slot id counts, so infos of one slot are equal whatever their finish times.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is TimeSlotInfo) {
            return false
        }

        return this.timeSlot.id == other.timeSlot.id
    }

    override fun hashCode(): Int {
        return timeSlot.id.hashCode()
    }
}
