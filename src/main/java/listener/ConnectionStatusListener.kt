package listener

/**
 * Receives the printer link's status: 1 connected, 0 disconnected or failed.
 */
interface ConnectionStatusListener {
    /**
     * A status can repeat: each failed connect sends its own 0.
     */
    fun onConnectionStatusChanged(status: Int)
}
