package app.bluetooth

/**
 * Follows the adapter's ACTION_STATE_CHANGED broadcasts while Bluetooth.start() has registered.
 */
interface StateListener {
    /**
     * Each callback matches one of the adapter's four EXTRA_STATE values.
     */
    fun onStateOn()

    fun onStateTurningOn()

    fun onStateOff()

    fun onStateTurningOff()
}
