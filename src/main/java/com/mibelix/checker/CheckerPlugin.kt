/*
 * Serves a Flutter method channel that tells whether a time slot would start now, starts or stops
 * CheckerService together with KeepAliveWorker, and opens system settings screens. The channel is
 * created when the plugin attaches to the engine, while the activity comes from the ActivityAware
 * callbacks and is null between detach and reattach. Start, stop and the settings calls use that
 * activity as their Context and skip the work when it is null. Time slots arrive as JSON strings
 * and are parsed by a Jackson mapper with the Kotlin module registered.
 */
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
import com.fasterxml.jackson.module.kotlin.jsonMapper
import com.fasterxml.jackson.module.kotlin.kotlinModule
import com.fasterxml.jackson.module.kotlin.readValue
import com.mibelix.R
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Flutter plugin on channel com.mibelix/checker. Calls that start services or open screens need
 * an attached activity.
 */
class CheckerPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    companion object {
        /**
         * The Dart side must open its channel with exactly this name for calls to reach
         * onMethodCall.
         */
        private const val CHANNEL_FOCUS_MODE = "com.mibelix/checker"
    }

    /**
     * Null until onAttachedToEngine creates it.
     */
    private var channel: MethodChannel? = null
    /**
     * Set and cleared only by the ActivityAware callbacks below; each use checks it for null.
     */
    private var activity: Activity? = null

    /**
     * The Kotlin module lets Jackson construct Kotlin classes such as TimeSlot through their
     * constructors.
     */
    private val mapper = jsonMapper {
        addModule(kotlinModule())
    }

    /**
     * Android O and later accept only TYPE_APPLICATION_OVERLAY for app overlay windows; earlier
     * versions use TYPE_PHONE.
     */
    private fun getOverlayType(): Int {
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            }
            else -> {
                @Suppress("DEPRECATION")
                WindowManager.LayoutParams.TYPE_PHONE
            }
        }
    }

    private fun openApplicationDetailsSettings(context: Context) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", context.packageName, null)
        intent.data = uri
        // NEW_TASK lets startActivity succeed even when the context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private fun openSystemNotificationSettings(context: Context) {
        val intent = Intent()
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                // On O and later the package extra names "android", not this app, so the system's
                // own notification settings open; earlier versions open this app's details page.
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, "android")
            }
            else -> {
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.data = Uri.parse("package:${context.packageName}")
            }
        }

        // No NEW_TASK flag is added here, so the context must be an activity, as showTestOverlay
        // passes.
        context.startActivity(intent)
    }

    /**
     * Does nothing when no activity is attached.
     */
    private fun showTestOverlay(){
        this.activity?.also { activity ->
            val windowManager = activity.getSystemService(WINDOW_SERVICE) as WindowManager
            val inflater = LayoutInflater.from(activity)
            val overlayView: View = inflater.inflate(R.layout.overlay, null)
            // Touches pass through to windows below and key focus stays with them, so the overlay
            // only shows.
            val layoutFlags: Int = FLAG_NOT_TOUCHABLE or FLAG_NOT_FOCUSABLE

            val layoutParams = WindowManager.LayoutParams(
                MATCH_PARENT,
                MATCH_PARENT,
                getOverlayType(),
                layoutFlags,
                TRANSLUCENT
            )

            // Anchors the window at the top-start corner; with MATCH_PARENT in both directions it
            // covers the screen.
            layoutParams.gravity = Gravity.START or Gravity.TOP
            windowManager.addView(overlayView, layoutParams)

            val handler = Handler(Looper.getMainLooper())

            // Posted to the main looper so removal runs on the UI thread 5000 ms later, after the
            // settings screen has opened underneath.
            handler.postDelayed({
                    windowManager.removeView(overlayView)
                }, 5000)

            openSystemNotificationSettings(activity)

        }
    }

    /**
     * Replies false when the time_slot argument is absent or empty, or when parsing yields null;
     * malformed JSON makes readValue throw, which is not caught here.
     */
    private fun willStartNow(call: MethodCall, result: MethodChannel.Result) {
        val timeSlotString: String = call.argument("time_slot") ?: ""

        if (timeSlotString == "") {
            result.success(false)
            return
        }

        val timeSlot = mapper.readValue<TimeSlot>(timeSlotString)
        if (timeSlot == null) {
            result.success(false)
            return
        }

        // The activated value from the JSON is replaced by new_activated, or by true when that
        // argument is absent, before the readiness check.
        timeSlot.activated = call.argument("new_activated") ?: true

        // With a one-element list, the answer is true exactly when findFirstReady returns a slot.
        result.success(TimeSlotStore.findFirstReady(listOf(timeSlot)) != null)
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_FOCUS_MODE)
        channel?.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Stops routing calls to this instance; the channel field keeps its reference.
        channel?.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "willStartNow" -> willStartNow(call, result)
            "start" -> {
                // Service and worker start together; the reply is true whether or not an activity
                // was attached.
                this.activity?.also {
                    CheckerService.start(it)
                    KeepAliveWorker.enqueue(it)
                }
                result.success(true)
            }
            "stop" -> {
                // Mirrors start: both are stopped, and true is returned even with no activity.
                this.activity?.also {
                    CheckerService.stop(it)
                    KeepAliveWorker.cancel(it)
                }
                result.success(true)
            }

            "openApplicationDetailsSettings" -> {
                // also returns the activity, so the elvis branch replies false only when no
                // activity is attached.
                this.activity?.also {
                    openApplicationDetailsSettings(it)
                    result.success(true)
                }?: result.success(false)
            }

            "showNotificationSettings" -> {
                // Replies true even when no activity is attached and nothing was shown.
                showTestOverlay()
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // During a configuration change the old activity is dropped until
        // onReattachedToActivityForConfigChanges supplies the new one.
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }
}
