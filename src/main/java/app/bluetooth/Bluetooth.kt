/*
 * Wraps an Android classic Bluetooth client that opens an RFCOMM socket to a remote device and
 * exchanges raw byte arrays over its streams. The constructor only stores the context and UUID.
 * start() must run next to obtain the adapter and register the adapter-state receiver; without it,
 * getPairedDevices returns an empty list and connectToAddress fails with a null device. A
 * successful connectSocket stores the socket, both streams and the device, and sets the connected
 * flag. send, read and disconnect then work on those shared fields. Read or write failures clear
 * the flag and report through the connection listener.
 */
package app.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Arrays
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Only the context reaches the constructor; no Bluetooth service is touched until start() runs.
 */
class Bluetooth(context: Context)  {
    private var context: Context? = null
    private var uuid: UUID? = null
    private var manager: BluetoothManager? = null
    private var adapter: BluetoothAdapter? = null
    private var socket: BluetoothSocket? = null
    private var connectedDevice: BluetoothDevice? = null
    private var pendingDevice: BluetoothDevice? = null
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null
    private var connectionListener: ConnectionListener? = null
    private var discoveryListener: DiscoveryListener? = null
    private var stateListener: StateListener? = null
    /**
     * Set true only after a socket connects; cleared by disconnect, by a read failure and by a
     * write failure. connectSocket checks it before creating any socket.
     */
    private var connected = false
    /**
     * Guards stop() so the state receiver is unregistered only after start() registered it.
     */
    private var receiverRegistered = false
    /**
     * Turns discovery broadcasts into DiscoveryListener calls. It unregisters itself once
     * discovery finishes, and an adapter switching off is reported as a discovery error.
     */
    private val discoveryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context,
                               intent: Intent) {

            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    val device =
                        intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)

                    if (discoveryListener != null && device != null)
                        discoveryListener?.onDeviceFound(device)
                }

                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                    discoveryListener?.onDiscoveryStarted()
                }

                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    context.unregisterReceiver(this)
                    discoveryListener?.onDiscoveryFinished()
                }

                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                    when (state) {
                        BluetoothAdapter.STATE_OFF -> {
                            discoveryListener?.onError("Bluetooth turned off")
                        }
                    }
                }
            }

        }
    }
    /**
     * Reports bond changes for pendingDevice, not for the device in the intent. It unregisters
     * itself after a bonding-to-bonded or bonded-to-none transition; other transitions leave it
     * registered.
     */
    private val bondReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED == action) {
                val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)
                val preState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR)

                if (state == BluetoothDevice.BOND_BONDED && preState == BluetoothDevice.BOND_BONDING) {
                    context.unregisterReceiver(this)

                    if (discoveryListener != null && pendingDevice != null)
                        discoveryListener?.onBonded(pendingDevice!!)
                } else if (state == BluetoothDevice.BOND_NONE && preState == BluetoothDevice.BOND_BONDED) {
                    context.unregisterReceiver(this)

                    if (pendingDevice != null && discoveryListener != null)
                        discoveryListener?.onUnbonded(pendingDevice!!)

                }
            }
        }
    }

    init {
        // Serial Port Profile UUID
        initialize(context, UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"))
    }

    /**
     * Clears all three listeners and the connected flag, so listeners set before a later call to
     * this are lost; set them after construction.
     */
    fun initialize(context: Context, uuid: UUID) {
        this.context = context
        this.uuid = uuid

        connectionListener = null
        discoveryListener = null
        stateListener = null
        connected = false
    }

    fun start() {
        manager = this.context?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        if (manager != null)
            adapter = manager?.adapter

        val context = this.context

        if (context == null) {
            Log.e("Bluetooth", "Context is null")
            return

        } else if (manager == null) {
            Log.e("Bluetooth", "Bluetooth manager is null")
            return
        } else if (adapter == null) {
            Log.e("Bluetooth", "Bluetooth adapter is null")
            return
        }


        // Registered only when context, manager and adapter are all present; each early return
        // above leaves receiverRegistered false.
        context.registerReceiver(stateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        receiverRegistered = true
    }

    fun stop() {
        // The flag is reset only after a successful unregister, so a second stop() call does
        // nothing.
        if (receiverRegistered) {
            try {
                context?.unregisterReceiver(stateReceiver)
                receiverRegistered = false
            } catch (e: IOException) {
                if (connectionListener != null && e.message != null)
                    connectionListener?.onError(e.message!!)
            }
        }
    }

    fun setStateListener(listener: StateListener?) {
        stateListener = listener
    }

    fun setConnectionListener(listener: ConnectionListener?) {
        connectionListener = listener
    }

    fun getPairedDevices(): List<BluetoothDevice> {
        Log.d("Bluetooth", "pairedDevices: ${if (adapter != null) adapter?.bondedDevices?.size else -1}")
        // Copies the bonded set into a new list; a null adapter or null set gives an empty list.
        return adapter?.bondedDevices?.let { ArrayList(it) } ?: emptyList()
    }


    suspend fun connectToAddress(address: String, insecure: Boolean): Boolean {
        var connect = false;
        if (!connected){
            // With no adapter the device is null, and connectSocket then fails through its "No
            // Bluetooth device" path.
            val device = adapter?.getRemoteDevice(address)
            connect= connectSocket(device, insecure)
        }

        return connect && connected
    }

    /**
     * Returns true once the socket connected, or at once, keeping the open link, when already
     * connected; a null device fails. Listener calls on success are posted to the main looper, so
     * onConnected arrives after this returns.
     */
    suspend fun connectSocket(device: BluetoothDevice?, insecure: Boolean): Boolean {
        try {
            if (connected) return true
            socket = if (insecure) {
                device?.createInsecureRfcommSocketToServiceRecord(uuid)
            } else {
                device?.createRfcommSocketToServiceRecord(uuid)
            }

            if (socket != null) {
                // Only a new socket gets here: an open link was kept by the return above.
                if (!socket!!.isConnected && !connected) {
                    socket!!.connect()
                }
            } else {
                // Sends a null device into the catch below, which closes nothing and reports the
                // message through onError.
                throw IOException("No Bluetooth device")
            }

            outputStream = socket?.outputStream
            inputStream = socket?.inputStream

            connected = true
            connectedDevice = device

            // The listener is checked now, but notifyConnected reads it again on the main looper,
            // so clearing the listener in between drops the callback.
            if (connectionListener != null) {
                val handler = Handler(Looper.getMainLooper())
                handler.post { notifyConnected(device) }
            }

            return true
        } catch (e: IOException) {
            try {
                socket?.close()
                if (connectionListener != null) {
                    if (e.message != null) {
                        connectionListener?.onError(e.message!!)
                        e.printStackTrace()
                        return false
                    } else if (device != null) {
                        connectionListener?.onConnectError(device, "Unable to connect to BT device")
                    }
                }

                e.printStackTrace()
                return false
            } catch (close: IOException) {
                if (connectionListener != null) {
                    val handler = Handler(Looper.getMainLooper())
                    handler.post { reportConnectError(device, close) }
                }
            }

            try {
                // Reached only when the close above threw; closes a socket that reports itself
                // connected and was marked connected.
                if (socket != null && socket!!.isConnected && connected)
                    socket!!.close()
            } catch (closeException: IOException) {
                if (connectionListener != null) {
                    val handler = Handler(Looper.getMainLooper())
                    handler.post { reportConnectionError(closeException) }
                }
            }

            return false
        }
    }

    suspend fun disconnect(): Boolean {
        // Closes the input stream, then the output stream, then the socket; if any close throws,
        // connected and the three fields keep their values, yet true is still returned.
        try {
            inputStream?.close()
            outputStream?.close()
            socket?.close()

            connected = false

            inputStream = null
            outputStream = null
            socket = null
        } catch (e: IOException) {
            if (connectionListener != null && e.message != null)
                connectionListener?.onError(e.message!!)
        }
        return true
    }

    /**
     * Polls every 50 ms until the first byte read is non-zero, timeout milliseconds pass or the
     * stream fails, which reports onDisconnected once.
     * Returns the same 64-byte buffer either way, so on timeout it is all zeros and a reply whose
     * first byte is 0 is treated as no reply. Example: timeout 1000 gives about 20 polls.
     */
    suspend fun read(timeout: Long): ByteArray {
        val buffer = ByteArray(64)
        val startTime = System.currentTimeMillis()
        while (true) {
            try {
                // A null stream counts as nothing available, so read without a connection just
                // waits out the timeout and returns zeros.
                val available = inputStream?.available() ?: 0
                if (available > 0) {
                    // One read may fill fewer than 64 bytes; the rest keep their earlier values,
                    // which are zeros on the first fill.
                    inputStream?.read(buffer)
                    if (buffer[0].toInt() != 0) {
                        Log.d("Bluetooth", Arrays.toString(buffer))
                        break
                    }
                }

                delay(50)

            } catch (e: Exception) {
                // delay throws CancellationException when the coroutine is cancelled; rethrowing
                // keeps cancellation from being reported as a disconnect.
                if (e is CancellationException) throw e
                e.printStackTrace()
                inputStream?.close()
                connected = false
                connectionListener?.onDisconnected(connectedDevice,  "Device Disconnected")
                break
            }
            // Checked after the delay, so even timeout 0 polls once and waits 50 ms before
            // returning.
            if (System.currentTimeMillis() - startTime > timeout)
                break
        }
        return buffer
    }

    /**
     * False when not connected or when the write failed; write failures also reach the connection
     * listener.
     */
    suspend fun send(bytes: ByteArray): Boolean {
        sendMessage(bytes)
        return connected
    }

    /**
     * The callback always runs, even when the send failed, and after a timeout it receives the
     * all-zero buffer from read.
     */
    suspend fun sendAndAwaitForResponse(bytes: ByteArray, timeout: Long, onResponse: suspend (response: ByteArray) -> Unit) {
        send(bytes)
        val response = read(timeout)
        onResponse(response)
    }

    suspend fun sendMessage(bytes: ByteArray) {
        // The write runs on the IO dispatcher; with a null output stream nothing is written and no
        // error is raised.
        withContext(Dispatchers.IO) {
            ensureActive() // it's ensure suspend function will be cancelled if scope is cancelled
            try {
                outputStream?.write(bytes)
            } catch (e: IOException) {
                // Runs on an IO thread, so onDisconnected here is not posted to the main looper,
                // unlike onConnected. A null message becomes a single space.
                connected = false
                connectionListener?.onDisconnected(connectedDevice, e.message?:" ")
            }
        }
    }

    /**
     * Only ever posted to the main looper by connectSocket, so onConnected runs on the main
     * thread.
     */
    private fun notifyConnected(device: BluetoothDevice?) {
        connectionListener?.onConnected(device)
    }

    /**
     * A null device is dropped silently; a null message becomes a single space.
     */
    private fun reportConnectError(device: BluetoothDevice?, e: IOException) {
        if (device != null) {
            connectionListener?.onConnectError(device, e.message?:" ")
        }
    }


    /**
     * Falls back to "Unable to connect" when the exception has no message.
     */
    private fun reportConnectionError(closeException: IOException) {
        if (closeException.message != null && connectionListener != null) {
            connectionListener?.onError(closeException.message!!)
        } else {
            connectionListener?.onError("Unable to connect")
        }
    }


    /**
     * Registered by start() and removed by stop(); maps the four adapter power states to
     * StateListener calls and ignores any other value, including the ERROR default.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                if (stateListener != null) {
                    when (state) {
                        BluetoothAdapter.STATE_OFF -> stateListener?.onStateOff()
                        BluetoothAdapter.STATE_TURNING_OFF -> stateListener?.onStateTurningOff()
                        BluetoothAdapter.STATE_ON -> stateListener?.onStateOn()
                        BluetoothAdapter.STATE_TURNING_ON -> stateListener?.onStateTurningOn()
                    }
                }
            }
        }
    }

    companion object

}
