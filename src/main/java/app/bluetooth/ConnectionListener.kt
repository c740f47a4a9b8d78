/*
 * Receives a Bluetooth link's outcomes: connected, disconnected, failed or errored, each with a
 * device that may be null.
 */
package app.bluetooth

import android.bluetooth.BluetoothDevice

interface ConnectionListener {
    fun onConnected(device: BluetoothDevice?)

    fun onDisconnected(device: BluetoothDevice?, message: String)

    fun onConnectError(device: BluetoothDevice?, message: String)

    fun onError(message: String)
}
