package printer.bluetooth.comms

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import listener.ConnectionStatusListener
import org.json.JSONObject
import usb.USBStream

/**
 * The USB printer (printer type 6): the first attached USB device, reached through USBStream on
 * its printer-class interface. It takes no extras and its session needs no setup.
 */
class AlternatePrinterBackend(context: Context, val callback: ConnectionStatusListener) :
    PrinterBackend(context) {

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * -1 when the device has no printer interface, so USBStream.connect fails and reports 0.
     */
    private val stream = USBStream(context, { device ->
        (0 until device.interfaceCount).indexOfFirst {
            device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_PRINTER
        }
    }, callback)

    /**
     * Looked up on every use, so a device attached later is found. Null when nothing is attached.
     */
    private val printer: UsbDevice?
        get() = usbManager.deviceList.values.firstOrNull()

    /**
     * With no attached device this gives false without touching USBStream or reporting a status.
     */
    override suspend fun connect(): Boolean = printer?.let { stream.connect(it) } ?: false

    override suspend fun disconnect(): Boolean = stream.disconnect()

    override suspend fun startSession(): Boolean = true

    override suspend fun stopSession(): Boolean = true

    override fun injectExtras(extras: JSONObject) {
    }

    /**
     * Each entry is a JSON string. A missing product name falls back to the device path, which is
     * also the address.
     */
    override suspend fun listDevices(): List<String> = usbManager.deviceList.values.map {
        JSONObject(mapOf("name" to (it.productName ?: it.deviceName), "address" to it.deviceName)).toString()
    }

    override suspend fun requestPermission(): Boolean = printer?.let { stream.requestPermission(it) } ?: false

    /**
     * Like BluetoothCommsStreamManager: a one-byte zero array when no reply came within 5000 ms.
     */
    override suspend fun sendAndReceiveRaw(data: ByteArray): ByteArray = withContext(Dispatchers.IO) {
        // Stays one zero byte when no reply comes within 5000 ms or the reply starts with 0.
        var res = ByteArray(1)
        stream.sendAndAwaitForResponse(data, 5000L) {
            if (it[0].toInt() != 0) res = it.copyOf()
        }
        res
    }

    override suspend fun write(bytes: ByteArray): Boolean = stream.send(bytes)
}
