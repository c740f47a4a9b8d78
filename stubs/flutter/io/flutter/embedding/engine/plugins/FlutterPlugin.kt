// Stand-in for the Flutter embedding's FlutterPlugin (the Flutter engine hosts the plug-in and
// no registry serves it): only the members ElreBexFrameworkPlugin uses.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /** What the engine hands a plug-in when it attaches it. */
    class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)
}
