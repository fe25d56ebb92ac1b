/*
 * Keeps a list of whitelisted package names in LiveData and turns it into package details.
 * refreshWhitelist loads the names through WhiteListUtil. getWhitelistedPackages looks up each
 * name and returns an empty list while whitelist holds no value.
 */
package app.packages

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class PackageViewModel : ViewModel() {

    /* whitelist.value is not updated automatically; call refreshWhitelist to reload it. */

    val whitelist = MutableLiveData<List<String>>()

    fun getPackageInfo(context: Context, packageName: String): PackageInfo? {
        return try {
            val packageManager = context.packageManager
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    fun getWhitelistedPackages(context: Context): List<PackageInfo> {
        val packageInfoList = mutableListOf<PackageInfo>()

        whitelist.value?.let { packageNames ->
            for (packageName in packageNames) {
                // Entries that resolve to null are skipped, so the result keeps whitelist order
                // but can be shorter.
                getPackageInfo(context, packageName)?.let { packageInfoList.add(it)}
            }
        }

        return packageInfoList
    }

    fun refreshWhitelist(context: Context) {
        whitelist.value = WhiteListUtil.loadWhiteList(context)
    }
}
