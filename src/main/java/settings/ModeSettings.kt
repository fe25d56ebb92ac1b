package settings

import android.content.Context
import com.mibelix.guard.GuardNotificationListener

/**
 * The user's mode switches, as the Flutter side stores them.
 */
object ModeSettings {
    fun isSilentModeEnabled(context: Context): Boolean {
        return preferences(context).getBoolean(GuardNotificationListener.USER_SILENT_MODE, false)
    }

    fun isLegacyModeEnabled(context: Context): Boolean {
        return preferences(context).getBoolean(GuardNotificationListener.USER_LEGACY_MODE, false)
    }

    private fun preferences(context: Context) =
        context.getSharedPreferences(GuardNotificationListener.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
}
