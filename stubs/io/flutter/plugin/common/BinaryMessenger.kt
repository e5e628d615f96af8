// Stand-in for the Flutter embedding, which no registry here serves: the engine's part, which keeps
// each channel's handler and hands it the calls that the app's Dart code makes on that channel.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    // A channel with no handler answers notImplemented, as the engine tells Dart that no plugin is there.
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
