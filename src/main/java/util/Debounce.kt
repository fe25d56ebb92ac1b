package util

import android.os.SystemClock

/**
 * Fires on the first call, then again only once [intervalMillis] have passed since it last fired.
 */
class Debounce(private val intervalMillis: Long) {
    private var lastFired: Long? = null

    fun shouldFire(): Boolean {
        val now = SystemClock.elapsedRealtime()
        val last = lastFired
        if (last != null && now - last < intervalMillis) {
            return false
        }
        lastFired = now
        return true
    }
}
