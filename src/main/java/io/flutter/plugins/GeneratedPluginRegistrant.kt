package io.flutter.plugins

import app.cyvalio.CyvaLioPlugin
import app.norlabex.EveryNorlaBexPlugin
import io.flutter.embedding.engine.FlutterEngine

/**
 * Registers the plugins that the app's Flutter packages bring.
 */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(CyvaLioPlugin())
        flutterEngine.plugins.add(EveryNorlaBexPlugin())
    }
}
