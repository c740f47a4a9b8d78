// The start: plays the Flutter engine, its Dart caller and the phone under Robolectric. It sends
// each call of the calls file named by -Dcalls over "sq_printer_framework" and prints every reply
// and every call the plug-in sends back. Run it with the command in README.md.
package example

import host.FlutterHost
import host.Reply
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        // longAsyncTest logs without end; the example keeps none of it.
        ShadowLog.setCaptureLogsEnabled(false)
        val host = FlutterHost().attach()
        host.pairBluetoothPrinter("Stand-in printer", "66:55:44:33:22:11")
        host.attachUsbPrinter(permitted = true)
        var shown = 0
        val calls = requireNotNull(System.getProperty("calls")) { "name a calls file: -Dcalls=FILE" }
        for (line in File(calls).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            val method = line.substringBefore(' ')
            // Everything after the first space is the argument, so "writeRawData hello" sends the
            // five bytes of "hello". A line with no space gives "", which becomes a null argument.
            val text = line.substringAfter(' ', "")
            val argument: Any? = when {
                text.isEmpty() -> null
                // Only setPrinterConfiguration takes a map. Every other argument goes as the
                // text's UTF-8 bytes.
                method == "setPrinterConfiguration" -> decode(JSONObject(text))
                else -> text.toByteArray()
            }
            println("> $line")
            // 10000 ms matches the "no reply within 10 s" text in show.
            val reply = host.call(method, argument, timeoutMillis = 10000)
            // Prints only the calls the plug-in sent back since the previous line's call.
            host.events.drop(shown).forEach { println("  ${it.method}: ${it.arguments}") }
            shown = host.events.size
            println("< ${show(reply)}")
        }
    }

    /** A JSON object as the Dart side sends a map: nested objects and arrays decoded too. */
    private fun decode(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { decode(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { decode(value.get(it)) }
        else -> value
    }

    private fun show(reply: Reply?): String = when {
        reply == null -> "no reply within 10 s"
        reply.notImplemented -> "notImplemented"
        reply.errorCode != null -> "error ${reply.errorCode}: ${reply.errorMessage}"
        // A silent printer's one-byte zero reply shows as empty text.
        reply.value is ByteArray -> (reply.value as ByteArray).let {
            "${it.size} bytes ${it.contentToString()}, as text \"${String(it).trimEnd('\u0000')}\""
        }
        else -> "success ${reply.value}"
    }
}
