/*
 * Answers a Flutter method call by reading the string set stored under "whiteList" in the app's
 * default shared preferences and returning it as a list. Attaching registers the handler and keeps
 * the application context, and detaching clears them. When there is no context, the reply is an
 * empty list.
 */
package app.migration

import android.content.Context
import androidx.preference.PreferenceManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class WhiteListPlugin: FlutterPlugin, MethodCallHandler {
    private var channel : MethodChannel? = null
    private var context : Context? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Dart callers must use exactly this channel name to reach the handler.
        channel = MethodChannel(binding.binaryMessenger, "com.mibelix/migration")
        channel?.setMethodCallHandler(this)
        context = binding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "getLegacyWhiteList") {
            loadWhiteList(result)
        } else {
            result.notImplemented()
        }
    }

    fun loadWhiteList(result: Result) {
        // Without a context, reply with an empty list; the let below is then skipped, so success
        // is sent only once.
        if (context == null) result.success(emptyList<String>())
        context?.let {
            val list = PreferenceManager.getDefaultSharedPreferences(it)
                .getStringSet("whiteList", emptySet()) ?: emptySet()
            result.success(list.toList())
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Unregistering stops calls from reaching this object once the engine is gone.
        channel?.setMethodCallHandler(null)
        context = null
    }
}
