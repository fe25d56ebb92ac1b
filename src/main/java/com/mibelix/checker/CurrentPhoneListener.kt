/*
 * Call-state listener for API 31 and later, built on TelephonyCallback, which forwards each new
 * state to the callback it was given. Start and stop are both skipped when readPhoneGranted
 * reports no permission. Callbacks are delivered on the context's main executor.
 */
package com.mibelix.checker

import android.content.Context
import android.os.Build
import android.telephony.TelephonyCallback
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.S)
class CurrentPhoneListener(callback: (Int) -> Unit) : PhoneListener() {
    /**
     * Register and unregister must get the same object, so it is held in a field.
     */
    private val phoneListener = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
        override fun onCallStateChanged(state: Int) {
            callback(state)
        }
    }

    override fun startListen(context: Context) {
        if (!readPhoneGranted(context)) {
            return
        }

        getTelephonyManager(context).registerTelephonyCallback(
            context.mainExecutor,
            phoneListener,
        )
    }

    override fun stopListen(context: Context) {
        if (!readPhoneGranted(context)) {
            return
        }

        getTelephonyManager(context).unregisterTelephonyCallback(phoneListener)
    }
}
