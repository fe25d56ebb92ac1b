// Stand-in for Flutter's Android embedding (no registry serves it): activity attachment of plugins.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

/**
 * Holds only the activity, without Flutter's listener registration.
 */
class ActivityPluginBinding(val activity: Activity)
