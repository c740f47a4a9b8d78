package elrebex.plugin

import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import host.FlutterHost
import host.Reply
import host.UsbPrinter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import permission.UsbPermissionHandler

@RunWith(RobolectricTestRunner::class)
class UsbJobsTest {
    private val host = FlutterHost().attach()
    private val ok = Reply(true)

    @Test
    fun session() {
        host.attachUsbPrinter(permitted = true)
        // With no printerType the plug-in takes "usb".
        assertEquals(ok, host.call("setPrinterConfiguration", emptyMap<String, Any>()))
        assertEquals(ok, host.call("initialize"))
        // listDevices names the device by its product name and gives its device path as the
        // address.
        val device = JSONObject((host.call("listDevices")!!.value as List<*>).single() as String)
        assertEquals("USB printer", device.getString("name"))
        assertEquals("/dev/bus/usb/001/002", device.getString("address"))
        assertEquals(ok, host.call("requestPermission"))
        assertEquals(ok, host.call("connect"))
        // Connecting reports status 1 and nothing else.
        assertEquals(listOf(1), host.statuses())
        assertEquals(ok, host.call("writeRawData", "hello".toByteArray()))
        val answer = host.call("sendAndReceiveRaw", "ping".toByteArray())!!.value as ByteArray
        assertEquals("ping", String(answer, 0, 4))
        // The printer kept both writes in order.
        assertEquals("helloping", UsbPrinter.received.toString())
        assertEquals(ok, host.call("disconnect"))
        assertEquals(0, host.statuses().last())
        assertEquals(ok, host.call("finalize"))
    }

    @Test
    fun permissionWaitsForTheUsersAnswer() {
        host.attachUsbPrinter(permitted = false)
        host.call("setPrinterConfiguration", mapOf("printerType" to "usb"))
        val reply = host.start("requestPermission")
        // Waits until UsbPermissionHandler has registered its receiver, which happens only when
        // permission is missing.
        host.idleUntil {
            shadowOf(host.application).registeredReceivers.any {
                it.intentFilter.hasAction(UsbPermissionHandler.ACTION_USB_PERMISSION)
            }
        }
        // Still no reply: the request waits for the user's answer.
        assertEquals(null, reply.get())
        // Plays the user's answer, with access granted.
        host.application.sendBroadcast(Intent(UsbPermissionHandler.ACTION_USB_PERMISSION)
            .setPackage(host.application.packageName).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        host.idleUntil { reply.get() != null }
        assertEquals(ok, reply.get())
    }

    @Test
    fun connectNeedsAnAttachedPermittedPrinterInterface() {
        host.call("setPrinterConfiguration", mapOf("printerType" to "usb"))
        // With no device attached, connect fails before any stream is reached, so no status is
        // reported.
        assertEquals(Reply(null, "Connection", "Failed"), host.call("connect"))
        assertEquals(Reply(null, "UNABLE_TO_WRITE", "Unable to write"), host.call("writeRawData", "hello".toByteArray()))
        // With no device to ask about, permission is declined at once.
        assertEquals(Reply(null, "Permission", "Declined"), host.call("requestPermission"))
        // A device whose only interface is vendor-specific has no printer interface index, so
        // connect fails and reports 0.
        host.attachUsbPrinter(permitted = true, interfaceClass = UsbConstants.USB_CLASS_VENDOR_SPEC)
        assertEquals(Reply(null, "Connection", "Failed"), host.call("connect"))
        // The device is re-added without permission, so PhoneUsbManager opens nothing and connect
        // fails again.
        host.attachUsbPrinter(permitted = false)
        assertEquals(Reply(null, "Connection", "Failed"), host.call("connect"))
        // Only the two attempts that found a device reported 0.
        assertEquals(listOf(0, 0), host.statuses())
    }
}
