/*
 * Moves bytes over the bulk endpoints of one USB interface and reports link state to a listener as
 * 1 or 0. connect picks the interface with the supplied function, records its endpoints and opens
 * the device. write and read claim that interface for each transfer, and disconnect closes and
 * clears the handle. Because these fields are shared, nothing transfers until connect succeeds.
 */
package usb

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import listener.ConnectionStatusListener
import permission.UsbPermissionHandler

class USBStream(
    private val context: Context,
    private val usbInterfaceIndex: (UsbDevice) -> Int,
    private val callback: ConnectionStatusListener
) {

    private val usbManager: UsbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private var connection: UsbDeviceConnection? = null
    private var outEndpoint: UsbEndpoint? = null
    private var inEndpoint: UsbEndpoint? = null
    private var usbInterface: UsbInterface? = null
    companion object {
        /**
         * This flag is shared by every instance: a failed connect sets it true, and disconnect
         * sets it false.
         */
        var disconnected = false
    }

    suspend fun connect(device: UsbDevice) : Boolean {

        val iFace = usbInterfaceIndex(device)
        return try {
            usbInterface = device.getInterface(iFace)

            // If there are several bulk endpoints in one direction, the last one listed wins.
            // Non-bulk endpoints are skipped, and when none match, the earlier endpoint values
            // stay.
            for (i in 0 until device.getInterface(iFace).endpointCount) {
                if (device.getInterface(iFace).getEndpoint(i).type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (device.getInterface(iFace).getEndpoint(i).direction == UsbConstants.USB_DIR_IN) {
                        inEndpoint = device.getInterface(iFace).getEndpoint(i)
                    } else {
                        outEndpoint = device.getInterface(iFace).getEndpoint(i)
                    }
                }
            }
            // An index outside the device's interfaces throws before this, giving status 0 and
            // false; so does a device that can't be opened, without permission or unplugged.
            connection?.close()
            // A null from openDevice is turned into an exception, so the same catch path reports
            // status 0.
            connection = usbManager.openDevice(device) ?: throw Exception("Unable to open device")
            callback.onConnectionStatusChanged(1)
            Log.d("USBStream", "onConnectionStatusChanged: fun connect() Connected")
            true
        } catch (e: Exception) {
            e.printStackTrace()
            disconnected = true
            callback.onConnectionStatusChanged(0)
            Log.d("USBStream", "onConnectionStatusChanged: fun connect() Disconnected")
            false
        }
    }

    suspend fun disconnect(): Boolean {
        disconnected = false
        return try {
            connection?.close()
            callback.onConnectionStatusChanged(0)
            Log.d("USBStream", "onConnectionStatusChanged: disconnect() Disconnected")
          true
        } catch (e: Exception) {
            e.printStackTrace()
            return true

        }finally {
            // The finally block runs on both paths, so after a normal close the listener gets 0
            // twice, and the result is true either way.
            connection = null
            outEndpoint = null
            usbInterface = null
            callback.onConnectionStatusChanged(0)
            Log.d("USBStream", "onConnectionStatusChanged: disconnect() Disconnected")
        }
    }

    suspend fun read(timeout: Long): ByteArray {
        // The buffer is reused across attempts, and a zero first byte is taken to mean that no
        // data arrived.
        val buffer = ByteArray(64)
        val startTime = System.currentTimeMillis()

        try {
            do
            {

                // The interface is claimed with force on every attempt; a null connection also
                // fails this check and ends the read with status 0.
                if(connection?.claimInterface(usbInterface, true) != true) {
                    callback.onConnectionStatusChanged(0)
                    Log.d("USBStream", "onConnectionStatusChanged: read() Disconnected")
                    throw Exception("connection error")
                }
                connection?.bulkTransfer(inEndpoint, buffer, buffer.size, timeout.toInt())
                // With timeout 200, each transfer may block up to 200 ms and an empty result waits
                // 50 ms, so tries repeat until 200 ms have passed since the start. The transfer's
                // byte count is not checked.
                if(buffer[0].toInt() == 0) { delay(50) }
                else {
                    Log.d("USBStream", buffer.contentToString())
                    return buffer
                }
            } while (System.currentTimeMillis() - startTime <= timeout)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onConnectionStatusChanged(0)
            Log.d("USBStream", "onConnectionStatusChanged: read() Disconnected")
        }
        return buffer
    }


    suspend fun requestPermission(usbDevice:UsbDevice): Boolean {
        // Suspends until the handler answers and then unregisters it; only a denial is reported to
        // the listener.
        val result = UsbPermissionHandler.requestPermission(context, usbDevice, true)
        UsbPermissionHandler.unregister(context)
        if (!result) {
            callback.onConnectionStatusChanged(0)
            Log.d("USBStream", "requestPermission() - Permission denied")
        }
        return result
    }

    suspend fun send(bytes: ByteArray): Boolean {
        // write blocks on the bulk transfer, so it runs on the IO dispatcher here.
        return withContext(Dispatchers.IO) {
            write(bytes)
        }
    }

    suspend fun sendAndAwaitForResponse(
        bytes: ByteArray,
        timeout: Long,
        onResponse: suspend (ByteArray) -> Unit
    ) {
        // Unlike send, this stays on the caller's dispatcher, and read runs even if the write
        // failed, because that result is ignored.
        write(bytes)
        val result = read(timeout)
        onResponse(result)
    }
    /**
     * Returns true when the bulk transfer succeeded; false when it failed, when there is no
     * connection or when something throws.
     */
    private fun write(bytes: ByteArray): Boolean {
        return try {
            // The claim's result isn't checked; only the transfer count, with a 1000 ms timeout,
            // decides the return.
            connection?.claimInterface(usbInterface, true)
            val sent = connection?.bulkTransfer(outEndpoint, bytes, bytes.size, 1000) ?: -1
           return sent >= 0
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onConnectionStatusChanged(0)
            Log.d("USBStream", "onConnectionStatusChanged: write() Disconnected")
           false
        }
    }




}
