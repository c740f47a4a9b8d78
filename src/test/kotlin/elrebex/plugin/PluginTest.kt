/*
 * Checks the plug-in's general calls through FlutterHost. These are getPlatformVersion with its
 * log event, the not-implemented answer to an unknown method, a long-running call that still lets
 * other calls be answered, and silence once the activity has detached.
 */
package elrebex.plugin

import host.FlutterHost
import host.Reply
import java.io.OutputStream
import java.io.PrintStream
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PluginTest {
    private val host = FlutterHost().attach()

    @Test
    fun answersPlatformVersionAndUnknownMethods() {
        assertEquals(Reply("Android 15"), host.call("getPlatformVersion"))
        // The only event is the log line for getPlatformVersion.
        assertEquals(listOf("Native: getPlatformVersion called"), host.events.map { it.arguments })
        assertEquals(Reply(null, notImplemented = true), host.call("print"))
    }

    @Test
    fun longAsyncTestLeavesOtherCallsAnswered() {
        val looping = AtomicBoolean(false)
        val stop = AtomicBoolean(false)
        // Log.d is the loop's only call out: the stream tells that it runs, and ends it at last.
        ShadowLog.setCaptureLogsEnabled(false)
        // Log output goes to this stream, which spots the loop's line and, once stop is set, ends
        // the loop by throwing from inside Log.d.
        ShadowLog.stream = object : PrintStream(OutputStream.nullOutputStream()) {
            override fun println(line: String?) {
                if (line?.contains("i: 0, j: ") != true) return
                looping.set(true)
                if (stop.get()) throw CancellationException("test over")
            }
        }
        val longReply = host.start("longAsyncTest")
        // Waits until the loop has logged, so it is running while the next call is made.
        host.idleUntil { looping.get() }
        assertEquals(Reply("Android 15"), host.call("getPlatformVersion"))
        // longAsyncTest is still running and unanswered.
        assertNull(longReply.get())
        stop.set(true)
    }

    @Test
    fun callsAfterDetachingFromTheActivityGetNoReply() {
        host.plugin.onDetachedFromActivity()
        // Once detached from the activity, the plug-in leaves the call unanswered for at least one
        // second.
        assertNull(host.call("getPlatformVersion", timeoutMillis = 1000))
    }
}
