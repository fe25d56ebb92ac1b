// Stand-in for Flutter's Android embedding (no registry serves it): an engine with a messenger
// and a plugin registry, and no Dart VM.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.plugin.common.BinaryMessenger

/**
 * Lacks Flutter's system channels and renderer.
 */
class FlutterEngine(context: Context) {
    val binaryMessenger = BinaryMessenger()
    val plugins = PluginRegistry(context.applicationContext, binaryMessenger)
}
