/*
 * Drives a printer connection over Bluetooth through the Bluetooth helper, and reports status to
 * the ConnectionStatusListener as 1 for connected and 0 otherwise. injectExtras must supply a
 * target address before connect can do anything. The lazily built manager also pushes status
 * changes from its own connection and adapter-state listeners. Data goes out one-way with write,
 * or as a request and response with sendAndReceiveRaw. I/O runs on Dispatchers.IO, and exceptions
 * become false or a one-byte fallback array.
 */
package printer.bluetooth.comms

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.util.Log
import app.bluetooth.Bluetooth
import app.bluetooth.ConnectionListener
import app.bluetooth.StateListener
import listener.ConnectionStatusListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import r0.e_2
import r0.f_2

class BluetoothCommsStreamManager(context: Context, val callback: ConnectionStatusListener) :
    PrinterBackend(context) {
    /**
     * Built on first use, so the listeners are registered only once some method touches manager. A
     * successful connect reports 1; disconnects, connect errors and the adapter turning off report
     * 0. onError and the turning-on, on and turning-off states report nothing.
     */
    private val manager by lazy {
        Bluetooth(context).apply {
            setConnectionListener(
                object : ConnectionListener {
                    override fun onError(message: String) {
                    }

                    override fun onDisconnected(device: BluetoothDevice?, message: String) {
                        callback.onConnectionStatusChanged(0)
                    }

                    override fun onConnected(device: BluetoothDevice?) {
                        callback.onConnectionStatusChanged(1)
                    }

                    override fun onConnectError(device: BluetoothDevice?, message: String) {
                        callback.onConnectionStatusChanged(0)
                    }

                }
            )
            setStateListener(object : StateListener {
                override fun onStateTurningOn() {
                }

                override fun onStateOff() {
                    callback.onConnectionStatusChanged(0)
                }

                override fun onStateOn() {

                }

                override fun onStateTurningOff() {

                }
            })
        }
    }

    /**
     * Stays empty until injectExtras supplies an address, and connect makes no attempt while it is
     * blank.
     */
    private var address = ""


    /**
     * Exceptions are swallowed: a throw reports false and status 0.
     */
    override suspend fun connect() = withContext(Dispatchers.IO) {
        var connected = false
        try {
            // A blank address skips the attempt entirely, so no status is reported and the result
            // is false.
            if (!address.isBlank()) {
                val result = manager.connectToAddress(address, true)
                if (result) {
                    callback.onConnectionStatusChanged(1)
                } else {
                    callback.onConnectionStatusChanged(0)
                }
                connected = result
            }
        } catch (e: Exception) {
            callback.onConnectionStatusChanged(0)
        }
        return@withContext connected
    }

    override suspend fun disconnect() = withContext(Dispatchers.IO) {
        // Any exception from the helper becomes false instead of propagating to the caller.
        return@withContext try {
            manager.disconnect()
        } catch (e: Exception) {
            false
        }
    }

    override suspend fun startSession(): Boolean {
        manager.stop()
        return true
    }

    override suspend fun stopSession(): Boolean {
        manager.start()
        return true
    }

    override fun injectExtras(extras: JSONObject) {
        try {
            // The org.json getString throws when the key is missing, which lands in the catch and
            // leaves the previous address in place.
            address = extras.getString("address") ?: ""
            Log.d("BluetoothComms", "injectExtras: $address")
        } catch (e: Exception) {
            Log.e("BluetoothComms", "injectExtras: not valid")
        }
    }

    override suspend fun listDevices(): List<String> {
        // Names and addresses are quoted as JSON strings, so a quote in a device name stays valid.
        return manager.getPairedDevices().map {
            """
                {
                    "name": ${JSONObject.quote("${it.name}")},
                    "address": ${JSONObject.quote("${it.address}")}
                }
            """.trimIndent()
        }
    }

    override suspend fun requestPermission(): Boolean {
        val permissions = arrayOf(
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION
        )

        // Returns true as soon as any value in the result map is not an e_2.a_2 instance, so an
        // empty map yields false.
        return f_2.a
            .a(context)
            .a(permissions)
            .a()
            .values
            .any {
                it !is e_2.a_2
            }
    }

    override suspend fun sendAndReceiveRaw(data: ByteArray): ByteArray = withContext(Dispatchers.IO) {
        try {
            // Starts as a single zero byte and is replaced only by a response whose first byte is
            // nonzero. For example, [1, 7] is returned as a copy, while [0, 7] leaves [0]. The
            // wait is capped at 5000 ms.
            var res = ByteArray(1)
            manager.sendAndAwaitForResponse(data, 5000L) {
                if (it[0].toInt() != 0) res = it.copyOf()
            }
            return@withContext res
        } catch (e: Exception) {
            // Failures return the same one-byte zero array, so callers cannot tell an exception
            // from a reply whose first byte is zero.
            return@withContext ByteArray(1)
        }
    }

    override suspend fun write(bytes: ByteArray): Boolean = withContext(Dispatchers.IO) {
        try {
            return@withContext manager.send(bytes)
        } catch (e: Exception) {

        }

        // Reached only when send threw, because a normal send returns its own result above.
        return@withContext false
    }
}
