package com.mibelix.checker

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

/**
 * Reports call-state changes while listening; both ways of listening need READ_PHONE_STATE.
 */
abstract class PhoneListener {
    abstract fun startListen(context: Context)

    abstract fun stopListen(context: Context)

    fun readPhoneGranted(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED
    }

    fun getTelephonyManager(context: Context): TelephonyManager {
        return context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    }
}
