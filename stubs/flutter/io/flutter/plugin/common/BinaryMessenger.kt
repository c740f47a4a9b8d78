// Stand-in for the Flutter embedding's BinaryMessenger. The engine's messenger carries encoded
// messages between Dart and the platform; this one carries decoded method calls: the host
// registers nothing, it keeps the handler a channel sets and receives what a channel sends.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    fun send(channel: String, call: MethodCall)
}
