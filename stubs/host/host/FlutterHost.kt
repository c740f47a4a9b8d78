// Stand-in for the Flutter engine and its Dart caller (no registry serves them), and for the phone
// the plug-in runs on, under Robolectric: it attaches ElreBexFrameworkPlugin as the engine would,
// delivers method calls on "sq_printer_framework", waits for their replies while the main looper
// runs, and keeps every call the plug-in sends back to Dart. Like a phone, its UsbManager opens no
// device without permission.
package host

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import elrebex.plugin.ElreBexFrameworkPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowUsbManager

/** What the Dart side gets back for one call. */
data class Reply(val value: Any?, val errorCode: String? = null, val errorMessage: String? = null,
                 val notImplemented: Boolean = false)

class FlutterHost : BinaryMessenger {
    val plugin = ElreBexFrameworkPlugin()
    val application = RuntimeEnvironment.getApplication()

    /** The calls the plug-in sent to Dart: logFromNative and onConnectionStatusChanged. */
    val events = CopyOnWriteArrayList<MethodCall>()
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()

    /** The statuses sent with onConnectionStatusChanged, in order. */
    fun statuses() = events.filter { it.method == "onConnectionStatusChanged" }.map { it.arguments }

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        handlers[channel] = handler
    }

    /**
     * The channel is ignored, so calls from every channel share one list. The engine delivers each
     * to its own Dart handler.
     */
    override fun send(channel: String, call: MethodCall) {
        events.add(call)
    }

    fun attach(): FlutterHost {
        BluetoothPrinter.reset()
        UsbPrinter.received.reset()
        plugin.onAttachedToEngine(FlutterPluginBinding(application, this))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        plugin.onAttachedToActivity(object : ActivityPluginBinding {
            override val activity = activity
        })
        return this
    }

    /** Sends one call and runs the main looper until its reply; null when none came in time. */
    fun call(method: String, arguments: Any? = null, timeoutMillis: Long = 15000): Reply? {
        val reply = start(method, arguments)
        idleUntil(timeoutMillis) { reply.get() != null }
        return reply.get()
    }

    /** Sends one call without waiting: its reply lands in the returned reference. */
    fun start(method: String, arguments: Any? = null): AtomicReference<Reply> {
        val reply = AtomicReference<Reply>()
        // With no handler this throws. The engine would instead reply empty, and Dart would raise
        // MissingPluginException.
        handlers.getValue("sq_printer_framework")!!.onMethodCall(MethodCall(method, arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) = reply.set(Reply(result))

                // errorDetails is dropped. The engine passes it to Dart as the PlatformException's
                // details.
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    reply.set(Reply(null, errorCode, errorMessage))

                override fun notImplemented() = reply.set(Reply(null, notImplemented = true))
            })
        return reply
    }

    /** Runs the main looper until [done] or until the time is up; then once more. */
    fun idleUntil(timeoutMillis: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Bluetooth on, its permissions granted and one printer paired. */
    fun pairBluetoothPrinter(name: String, address: String) {
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = application.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val device = ShadowBluetoothDevice.newInstance(address)
        shadowOf(device).setName(name)
        shadowOf(adapter).setBondedDevices(setOf(device))
    }

    /** One USB printer attached: a printer-class interface with a bulk OUT and a bulk IN endpoint. */
    fun attachUsbPrinter(permitted: Boolean, interfaceClass: Int = UsbConstants.USB_CLASS_PRINTER): UsbDevice {
        val printerInterface = UsbInterface(0, 0, "printer", interfaceClass, 1, 2)
        printerInterface.setEndpoints(arrayOf(
            UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val configuration = UsbConfiguration(1, "printer", 0, 50)
        configuration.setInterfaces(arrayOf(printerInterface))
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "Stand-in",
            "USB printer", "1.0", arrayOf(configuration), "1", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String) = "1"
            })
        shadowOf(application.getSystemService(UsbManager::class.java)!!).addOrUpdateUsbDevice(device, permitted)
        return device
    }
}

@Implements(UsbManager::class)
class PhoneUsbManager : ShadowUsbManager() {
    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection? =
        if (hasPermission(device)) super.openDevice(device) else null
}
