// Stand-in for Flutter's Android embedding (no registry serves it): a plain Application.
package io.flutter.app

import android.app.Application

/**
 * Unlike Flutter's class, onCreate here starts no Flutter loader.
 */
open class FlutterApplication : Application()
