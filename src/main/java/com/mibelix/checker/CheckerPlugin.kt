package com.mibelix.checker

import android.app.Activity
import android.content.Context
import android.content.Context.WINDOW_SERVICE
import android.content.Intent
import android.graphics.PixelFormat.TRANSLUCENT
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
import c4.a_2
import com.fasterxml.jackson.module.kotlin.jsonMapper
import com.fasterxml.jackson.module.kotlin.kotlinModule
import com.fasterxml.jackson.module.kotlin.readValue
import g4.j_2
import g4.k_2
import res.LayoutIds

/**
 * Flutter plugin on channel com.mibelix/checker. Calls that start services or open screens need
 * an attached activity.
 */
class CheckerPlugin : a_2, k_2.c_2, d4.a_2 {
    companion object {
        private const val CHANNEL_FOCUS_MODE = "com.mibelix/checker"
    }

    private var channel: k_2? = null
    private var activity: Activity? = null

    private val mapper = jsonMapper {
        addModule(kotlinModule())
    }

    /**
     * TYPE_APPLICATION_OVERLAY is required from API 26. Older versions fall back to the deprecated
     * TYPE_PHONE.
     */
    private fun getOverlayType(): Int {
        return when {
            Build.VERSION.SDK_INT >= 26 -> {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            }
            else -> {
                @Suppress("DEPRECATION")
                WindowManager.LayoutParams.TYPE_PHONE
            }
        }
    }

    private fun openApplicationDetailsSettings(context: Context) {
        val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
        val uri = Uri.fromParts("package", context.packageName, null)
        intent.data = uri
        // NEW_TASK lets the settings screen start from a Context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private fun openSystemNotificationSettings(context: Context) {
        val intent = Intent()
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                // The extra names the "android" package rather than this app's package name.
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, "android")
            }
            else -> {
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                // Below API 26 the app details page is opened instead, using a package: URI.
                intent.data = Uri.parse("package:${context.packageName}")
            }
        }

        context.startActivity(intent)
    }

    private fun showTestOverlay(){
        this.activity?.also { activity ->
            val windowManager = activity.getSystemService(WINDOW_SERVICE) as WindowManager
            val inflater = LayoutInflater.from(activity)
            val derivedView: View = inflater.inflate(LayoutIds.overlay, null)
            // The overlay takes no touches or focus, so input passes through to what lies beneath.
            val layoutFlags: Int = FLAG_NOT_TOUCHABLE or FLAG_NOT_FOCUSABLE

            val layoutParams = WindowManager.LayoutParams(
                MATCH_PARENT,
                MATCH_PARENT,
                getOverlayType(),
                layoutFlags,
                TRANSLUCENT
            )

            layoutParams.gravity = Gravity.START or Gravity.TOP
            windowManager.addView(derivedView, layoutParams)

            val handler = Handler(Looper.getMainLooper())

            // The overlay is removed on the main looper 5000 ms after it was added.
            handler.postDelayed({
                    windowManager.removeView(derivedView)
                }, 5000)

            // Settings open right away, while the overlay is still showing.
            openSystemNotificationSettings(activity)

        }
    }

    private fun willStartNow(call: j_2, result: k_2.d_2) {
        // A missing or empty time_slot answers false without parsing anything.
        val timeSlotString: String = call.a("time_slot") ?: ""

        if (timeSlotString == "") {
            result.a(false)
            return
        }

        val timeSlot = mapper.readValue<TimeSlot>(timeSlotString)
        if (timeSlot == null) {
            result.a(false)
            return
        }

        // new_activated overrides the parsed flag and defaults to true when absent.
        timeSlot.isActivated = call.a("new_activated") ?: true

        // Answers true only if this single slot is found ready by TimeSlotStore.
        result.a(TimeSlotStore.findFirstReady(listOf(timeSlot)) != null)
    }

    override fun onAttachedToEngine(binding: a_2.b_2) {
        // Method calls on this channel are routed to onMethodCall.
        channel = k_2(binding.b(), CHANNEL_FOCUS_MODE)
        channel?.e(this)
    }

    override fun onDetachedFromEngine(binding: a_2.b_2) {
        channel?.e(null)
    }

    override fun onMethodCall(call: j_2, result: k_2.d_2) {
        when (call.a) {
            "willStartNow" -> willStartNow(call, result)
            "start" -> {
                // With no attached activity nothing starts, yet the call still answers true.
                this.activity?.also {
                    CheckerService.start(it)
                    KeepAliveWorker.enqueue(it)
                }
                result.a(true)
            }
            "stop" -> {
                this.activity?.also {
                    CheckerService.stop(it)
                    KeepAliveWorker.cancel(it)
                }
                result.a(true)
            }

            "openApplicationDetailsSettings" -> {
                // Answers false when no activity is attached.
                this.activity?.also {
                    openApplicationDetailsSettings(it)
                    result.a(true)
                }?: result.a(false)
            }

            "showNotificationSettings" -> {
                // Answers true at once. The overlay and settings screen appear only if an activity
                // is attached.
                showTestOverlay()
                result.a(true)
            }
            else -> result.b()
        }
    }

    override fun onAttachedToActivity(binding: d4.c_2) {
        activity = binding.f()
    }

    /**
     * Cleared during configuration changes so the old activity is not kept. Reattachment sets the
     * new one.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: d4.c_2) {
        activity = binding.f()
    }

    override fun onDetachedFromActivity() {
        activity = null
    }
}
