/*
 * Receives discovery start and finish, each device found, bond and unbond changes, and errors as
 * text.
 */
package app.bluetooth

import android.bluetooth.BluetoothDevice

interface DiscoveryListener {
    fun onDiscoveryStarted()

    fun onDiscoveryFinished()

    fun onDeviceFound(device: BluetoothDevice)

    fun onBonded(device: BluetoothDevice)

    fun onUnbonded(device: BluetoothDevice)

    fun onError(message: String)
}
