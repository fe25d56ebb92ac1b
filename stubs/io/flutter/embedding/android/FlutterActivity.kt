// Stand-in for Flutter's Android embedding (no registry serves it): an Activity that makes an
// engine, attaches itself to it and lets the app configure it. No Dart runs; whoever plays the
// Dart side takes [flutterEngine] and calls its messenger.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        engine.plugins.attachToActivity(this)
        configureFlutterEngine(engine)
    }

    override fun onDestroy() {
        flutterEngine?.plugins?.detachFromActivity()
        super.onDestroy()
    }

    /** Registers the app's generated plugins, found by name as the real embedding does. */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // A missing or failing GeneratedPluginRegistrant throws here, while Flutter's registration
        // catches it and logs an error.
        Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
            .getMethod("registerWith", FlutterEngine::class.java)
            .invoke(null, flutterEngine)
    }
}
