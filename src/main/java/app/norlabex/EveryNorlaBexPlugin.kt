/*
 * Registers a handler on its own named method channel that replies to getPlatformVersion with the
 * Android release and rejects any other method. The channel field is assigned only on attach, so
 * detaching before attaching would fail on the uninitialized lateinit property.
 */
package app.norlabex

import io.flutter.embedding.engine.plugins.FlutterPlugin

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class EveryNorlaBexPlugin: FlutterPlugin, MethodCallHandler {

  private lateinit var channel : MethodChannel

  override fun onAttachedToEngine(
      flutterPluginBinding: FlutterPlugin.FlutterPluginBinding
  ) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "every_launch_prompt")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(
      call: MethodCall,
      result: Result
  ) {
    if (call.method == "getPlatformVersion") {
      // The reply is built as Android followed by the release string.
      result.success("Android ${android.os.Build.VERSION.RELEASE}")
    } else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(
      binding: FlutterPlugin.FlutterPluginBinding
  ) {
    // Removing the handler ends call delivery to this instance.
    channel.setMethodCallHandler(null)
  }
}
