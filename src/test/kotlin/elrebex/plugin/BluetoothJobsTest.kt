/*
 * Drives the plug-in's "bluetooth" printer type through FlutterHost. Each test gets a new host,
 * whose attach resets BluetoothPrinter's shared record. The tests configure a bt_printer map and
 * check the replies and the statuses sent to Dart. They cover a full session with echoed data, the
 * error codes for a missing address, a missing permission or bad extras, a printer that drops out
 * of range, a silent printer, and a Bluetooth-off broadcast inside and outside a session.
 */
package elrebex.plugin

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import host.BluetoothPrinter
import host.FlutterHost
import host.Reply
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl

@RunWith(RobolectricTestRunner::class)
class BluetoothJobsTest {
    private val host = FlutterHost().attach()
    private val ok = Reply(true)

    private fun configure(extras: Map<String, Any>) =
        host.call("setPrinterConfiguration", mapOf("printerType" to "bluetooth", "extras" to extras))

    @Test
    fun session() {
        host.pairBluetoothPrinter("Printer", "00:11:22:33:44:55")
        assertEquals(ok, configure(mapOf("bt_printer" to mapOf("address" to "00:11:22:33:44:55"))))
        assertEquals(ok, host.call("initialize"))
        val device = JSONObject((host.call("listDevices")!!.value as List<*>).single() as String)
        assertEquals("Printer", device.getString("name"))
        assertEquals("00:11:22:33:44:55", device.getString("address"))
        // pairBluetoothPrinter already granted the Bluetooth permissions, so this succeeds without
        // asking.
        assertEquals(ok, host.call("requestPermission"))
        assertEquals(ok, host.call("connect"))
        assertEquals(1, host.statuses().last())
        assertEquals(ok, host.call("writeRawData", "hello".toByteArray()))
        val answer = host.call("sendAndReceiveRaw", "ping".toByteArray())!!.value as ByteArray
        assertEquals("ping", String(answer, 0, 4))
        // The printer got both writes in order; the unread echo of hello was dropped before ping's
        // answer.
        assertEquals("helloping", BluetoothPrinter.received.toString())
        assertEquals(ok, host.call("disconnect"))
        assertEquals(ok, host.call("finalize"))
        // finalize reports itself to Dart through logFromNative.
        assertTrue(host.events.any { it.method == "logFromNative" && it.arguments == "Native: finalize called" })
    }

    @Test
    fun withoutAddressConnectAndWriteFailAndUngrantedPermissionIsDeclined() {
        // Before any permission is granted, requestPermission is declined.
        assertEquals(Reply(null, "Permission", "Declined"), host.call("requestPermission"))
        configure(emptyMap())
        assertEquals(Reply(null, "Connection", "Failed"), host.call("connect"))
        // With no bt_printer configured, connect fails and writing fails too.
        assertEquals(Reply(null, "UNABLE_TO_WRITE", "Unable to write"), host.call("writeRawData", "hello".toByteArray()))
        // A bt_printer map without an address fails the same way as no map at all.
        configure(mapOf("bt_printer" to mapOf("name" to "no address")))
        assertEquals(Reply(null, "Connection", "Failed"), host.call("connect"))
        // Granting BLUETOOTH_CONNECT alone is enough for requestPermission to succeed.
        shadowOf(host.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals(ok, host.call("requestPermission"))
    }

    @Test
    fun configurationErrorsAndAPhoneWithoutBluetoothAreAnswered() {
        // bt_printer must be a map; a plain string gives an "Exception" error instead of true.
        assertEquals("Exception", configure(mapOf("bt_printer" to "00:11:22:33:44:55"))!!.errorCode)
        // With the Bluetooth service removed the phone has no Bluetooth, yet initialize still
        // answers true.
        Shadow.extract<ShadowContextImpl>(host.application.baseContext).removeSystemService(Context.BLUETOOTH_SERVICE)
        assertEquals(ok, host.call("initialize"))
    }

    @Test
    fun printerOutOfRange() {
        host.pairBluetoothPrinter("Printer", "00:11:22:33:44:55")
        configure(mapOf("bt_printer" to mapOf("address" to "00:11:22:33:44:55")))
        host.call("initialize")
        BluetoothPrinter.outOfRange = true
        assertEquals(Reply(null, "Connection", "Failed"), host.call("connect"))
        // The failed attempt still closes its socket.
        assertTrue(BluetoothPrinter.sockets.single().closed)
        BluetoothPrinter.outOfRange = false
        assertEquals(ok, host.call("connect"))
        // The link drops while the plug-in waits for the answer.
        BluetoothPrinter.outOfRange = true
        assertArrayEquals(byteArrayOf(0), host.call("sendAndReceiveRaw", "ping".toByteArray())!!.value as ByteArray)
        // Nothing is awaited here: the looper just runs for 200 ms so late status calls can
        // arrive.
        host.idleUntil(200) { false }
        // The whole order of statuses reported across the failed connect, the good connect and the
        // dropped link.
        assertEquals(listOf(0, 1, 1, 0), host.statuses())
    }

    @Test
    fun silentPrinterAnswersOneZeroByte() {
        host.pairBluetoothPrinter("Printer", "00:11:22:33:44:55")
        configure(mapOf("bt_printer" to mapOf("address" to "00:11:22:33:44:55")))
        host.call("initialize")
        host.call("connect")
        // Writing no bytes gets no echo, so the reply is a single zero byte.
        assertArrayEquals(byteArrayOf(0), host.call("sendAndReceiveRaw", byteArrayOf())!!.value as ByteArray)
    }

    @Test
    fun bluetoothOffIsReportedOnlyOutsideASession() {
        host.pairBluetoothPrinter("Printer", "00:11:22:33:44:55")
        configure(emptyMap())
        val off = Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)
        host.call("initialize")
        host.application.sendBroadcast(off)
        host.idleUntil(500) { false }
        // Inside a session the off broadcast reports no status, even after 500 ms of looper runs.
        assertEquals(emptyList<Any>(), host.statuses())
        host.call("finalize")
        host.application.sendBroadcast(off)
        host.idleUntil { host.statuses().isNotEmpty() }
        // After finalize, the same broadcast reports status 0.
        assertEquals(listOf(0), host.statuses())
    }
}
