package permission

import android.content.Context
import android.provider.Settings

object OverlayPermission {
    /**
     * True when the user lets this app draw over other apps.
     */
    fun isPermissionEnabled(context: Context): Boolean {
        return Settings.canDrawOverlays(context)
    }
}
