// Stand-in for Flutter's Android embedding (no registry serves it): the messenger keeps each
// channel's handler, and [invokeMethod] is the Dart side's part, with calls passed as they are
// instead of encoded.
package io.flutter.plugin.common

/**
 * A class, not Flutter's interface, and it has no send method.
 */
class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Hands [call] to the handler set on [channel]; a channel with none answers not implemented. */
    fun invokeMethod(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
