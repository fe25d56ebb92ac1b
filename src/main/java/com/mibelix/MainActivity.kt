package com.mibelix

import W3.i_2
import app.migration.WhiteListPlugin
import com.mibelix.checker.CheckerPlugin
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : i_2() {
    override fun s(flutterEngine: FlutterEngine) {
        super.s(flutterEngine)

        // The has() checks keep a plugin already registered on this engine from being added twice.
        if (!flutterEngine.plugins.has(CheckerPlugin::class.java))
            flutterEngine.plugins.add(CheckerPlugin())

        if (!flutterEngine.plugins.has(WhiteListPlugin::class.java))
            flutterEngine.plugins.add(WhiteListPlugin())
    }
}
