/*
 * Call-state listener for releases before API 31, using PhoneStateListener through
 * TelephonyManager.listen, which forwards each state change to the callback. Start and stop are
 * skipped when readPhoneGranted reports no permission.
 */
package com.mibelix.checker

import android.content.Context
import android.telephony.PhoneStateListener

class LegacyPhoneListener(callback: (Int) -> Unit) : PhoneListener() {
    private val phoneListener: PhoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            super.onCallStateChanged(state, phoneNumber)
            callback(state)
        }
    }

    override fun startListen(context: Context) {
        if (!readPhoneGranted(context)) {
            return
        }

        getTelephonyManager(context).listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    override fun stopListen(context: Context) {
        if (!readPhoneGranted(context)) {
            return
        }

        // Passing LISTEN_NONE with the same listener object stops its updates.
        getTelephonyManager(context).listen(phoneListener, PhoneStateListener.LISTEN_NONE)
    }
}
