/*
 * Adds CheckerPlugin and WhiteListPlugin to the Flutter engine while the activity configures it,
 * checking each class first so an engine that already holds that plugin never gets a second
 * instance.
 */
package com.mibelix

import io.flutter.embedding.android.FlutterActivity
import app.migration.WhiteListPlugin
import com.mibelix.checker.CheckerPlugin
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        if (!flutterEngine.plugins.has(CheckerPlugin::class.java))
            flutterEngine.plugins.add(CheckerPlugin())

        if (!flutterEngine.plugins.has(WhiteListPlugin::class.java))
            flutterEngine.plugins.add(WhiteListPlugin())
    }
}
