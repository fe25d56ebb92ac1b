// Stand-in for Flutter's Android embedding (no registry serves it): the plugin interface and the
// engine's plugin registry.
package io.flutter.embedding.engine.plugins

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /**
     * Flutter's binding also carries the engine, assets and texture registry; this one holds only
     * the context and messenger.
     */
    class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)
}

/**
 * Unlike Flutter's registry, this one has no remove, so onDetachedFromEngine never runs.
 */
class PluginRegistry(private val context: Context, private val messenger: BinaryMessenger) {
    private val plugins = LinkedHashMap<Class<out FlutterPlugin>, FlutterPlugin>()
    private var activity: Activity? = null

    fun has(pluginClass: Class<out FlutterPlugin>) = plugins.containsKey(pluginClass)

    fun add(plugin: FlutterPlugin) {
        if (has(plugin.javaClass)) return
        plugins[plugin.javaClass] = plugin
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(context, messenger))
        activity?.let { if (plugin is ActivityAware) plugin.onAttachedToActivity(ActivityPluginBinding(it)) }
    }

    fun attachToActivity(activity: Activity) {
        this.activity = activity
        plugins.values.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(ActivityPluginBinding(activity)) }
    }

    fun detachFromActivity() {
        activity = null
        plugins.values.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
    }
}
