/*
 * Answers one method-channel call from Flutter with the Android release string and reports every
 * other method as not implemented. The channel is created when the engine attaches, so
 * onAttachedToEngine must run before the other overrides touch it.
 */
package app.cyvalio

import android.os.Build

import io.flutter.embedding.engine.plugins.FlutterPlugin

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result

class CyvaLioPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private lateinit var channel : MethodChannel

    override fun onAttachedToEngine(
        flutterPluginBinding: FlutterPlugin.FlutterPluginBinding
    ) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "ask_store_review")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(
        call: MethodCall,
        result: Result
    ) {
        if (call.method == "getPlatformVersion") {
            // The reply is the word Android, a space, and Build.VERSION.RELEASE.
            result.success("Android ${Build.VERSION.RELEASE}")
        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(
        binding: FlutterPlugin.FlutterPluginBinding
    ) {
        // Clearing the handler stops this instance from receiving calls after the engine detaches.
        channel.setMethodCallHandler(null)
    }
}
