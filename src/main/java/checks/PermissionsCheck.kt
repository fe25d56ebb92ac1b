package checks

import android.app.AppOpsManager
import android.content.Context
import android.os.Process
import permission.OverlayPermission

object PermissionsCheck {
    fun hasRequiredPermission(context: Context): Boolean {
        return OverlayPermission.isPermissionEnabled(context)
    }

    /**
     * Usage access, which UsageEventsCheck needs to find the app in front.
     */
    fun hasRequiredAccess(context: Context): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        @Suppress("DEPRECATION")
        val mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        return mode == AppOpsManager.MODE_ALLOWED
    }
}
