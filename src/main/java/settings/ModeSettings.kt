package settings

import android.content.Context
import com.mibelix.guard.BlackOutListener
import com.mibelix.guard.GuardNotificationListener

/**
 * The user's mode switches, as the Flutter side stores them.
 */
object ModeSettings {
    fun isSilentModeEnabled(context: Context): Boolean {
        return context.getSharedPreferences(GuardNotificationListener.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
            .getBoolean(GuardNotificationListener.USER_SILENT_MODE, false)
    }

    fun isLegacyModeEnabled(context: Context): Boolean {
        return BlackOutListener.isLegacyModeOn(context)
    }
}
